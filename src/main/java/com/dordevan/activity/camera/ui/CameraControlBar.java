/*
 * Holds the camera screen's three buttons, which are wired up once the layout is inflated. The
 * source button opens an image chooser for result code 5678, which CameraActivity handles. The
 * shutter forwards to the delegate's requestPhoto, and close finishes the host activity.
 */
package com.dordevan.activity.camera.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dordevan.R;
import com.dordevan.activity.camera.CameraActivity;
import com.dordevan.utils.image.HPImageUtils;

public class CameraControlBar extends RelativeLayout {
    public View cameraBtn;
    public ImageView closeBtn;
    public ImageView sourceBtn;
    /**
     * Set by the hosting CameraActivity; while it is null, the shutter does nothing.
     */
    public CameraActivity delegate;
    
    public CameraControlBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public CameraControlBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CameraControlBar(Context context) {
        super(context);
        init();
    }
    
    private void init() {
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        sourceBtn = (ImageView) findViewById(R.id.camera_source);
        sourceBtn.setOnClickListener(sourceClick);
        
        cameraBtn = findViewById(R.id.camera_button);
        cameraBtn.setOnClickListener(cameraClick);

        closeBtn = (ImageView) findViewById(R.id.camera_close);
        closeBtn.setOnClickListener(closeClick);
    }
    
    View.OnClickListener sourceClick = new View.OnClickListener() {
        // Casts the view's context to Activity, so the bar must be inflated by an activity.
        public void onClick(View v) {
            ((Activity) getContext()).startActivityForResult(HPImageUtils.pickImageChooser(), 5678);
        }
    };

    View.OnClickListener cameraClick = new View.OnClickListener() {
        public void onClick(View v) {
            if (delegate != null) {
                delegate.requestPhoto();
            }
        }
    };

    View.OnClickListener closeClick = new View.OnClickListener() {
        public void onClick(View v) {
            ((Activity) getContext()).finish();
        }
    };
}
