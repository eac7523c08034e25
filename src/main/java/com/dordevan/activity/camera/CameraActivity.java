/*
 * Runs a full-screen portrait camera screen whose surface callbacks drive the camera's lifecycle.
 * surfaceCreated opens and configures the camera, surfaceChanged sizes the picture and preview and
 * starts the preview, and surfaceDestroyed releases it. Tapping the preview runs a one-off
 * autofocus and then restores the default focus mode. The control bar's shutter calls
 * requestPhoto, which focuses, takes a JPEG, scales it and hands it to CreateActivity through a
 * scratch image. A picture chosen from the gallery comes back through onActivityResult, and its
 * EXIF location is passed along when present. _isFocusing keeps focus and capture requests from
 * overlapping.
 */
package com.dordevan.activity.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dordevan.HPApplication;
import com.dordevan.R;
import com.dordevan.activity.camera.ui.CameraControlBar;
import com.dordevan.activity.camera.ui.CameraPreviewSurface;
import com.dordevan.activity.create.CreateActivity;
import com.dordevan.api.HPAPI;
import com.dordevan.base.HPActivity;
import com.dordevan.utils.camera.CameraUtils;
import com.dordevan.utils.image.HPImageCache;
import com.dordevan.utils.image.HPImageUtils;

import java.io.IOException;

@SuppressWarnings("deprecation")
public class CameraActivity extends HPActivity implements SurfaceHolder.Callback, View.OnClickListener {
    /**
     * Static flag read in onStart: when true it is cleared and the screen finishes instead of
     * loading locations, so setting it closes the next camera screen that starts.
     */
    public static boolean AUTO_FINISH = false;
    
    /**
     * Set in surfaceCreated and nulled in surfaceDestroyed; the other callbacks and handlers
     * dereference it directly, so they depend on the surface being alive.
     */
    public Camera camera;
    private SurfaceHolder _surfaceHolder;
    private CameraPreviewSurface _surfaceView;
    private CameraControlBar _controlBar;
    /**
     * True from the start of an autofocus until its callback, or the JPEG picture callback, clears
     * it; while set, taps and shutter presses are ignored.
     */
    private boolean _isFocusing;
    boolean _previewRunning = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // Window features have to be requested before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.camera);
        _surfaceView = (CameraPreviewSurface) findViewById(R.id.surface_camera);
        _surfaceView.setOnClickListener(this);
        _surfaceHolder = _surfaceView.getHolder();
        _surfaceHolder.addCallback(this);
        // Push buffers are what the camera preview needs on older Android releases; newer releases
        // ignore the type.
        _surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        
        _controlBar = (CameraControlBar) findViewById(R.id.camera_bar);
        // Gives the control bar's shutter button a way to reach requestPhoto.
        _controlBar.delegate = this;
        
        _isFocusing = false;
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        // Clears the image cache every time the screen becomes visible.
        HPImageCache.instance().clearCache();
        
        if (AUTO_FINISH) {
            AUTO_FINISH = false;
            finish();
        } else {
            HPAPI.loadLocations();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The preview is stopped before the parameters change, because the preview size cannot
        // change while it runs.
        if (_previewRunning) {
            camera.stopPreview();
        }

        Camera.Parameters p = camera.getParameters();

        // Both sizes are picked for the surface's current width and height, so a resized surface
        // gets new camera sizes.
        Camera.Size picSize = CameraUtils.getOptimalPictureSize(p.getSupportedPictureSizes(),
                width, height);
        Camera.Size prevSize = CameraUtils.getOptimalPreviewSize(p.getSupportedPreviewSizes(),
                width, height);

        _surfaceView.displayWidth = prevSize.width;
        _surfaceView.displayHeight = prevSize.height;

        p.setPictureSize(picSize.width, picSize.height);
        p.setPreviewSize(prevSize.width, prevSize.height);

        camera.setParameters(p);
        
        try {
            // If binding the display fails, the error is only printed and the preview is still
            // started.
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
        }

        camera.startPreview();
        
        _previewRunning = true;
    }
    
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Camera.open() opens the first back-facing camera, so this screen uses only that camera.
        camera = Camera.open();
        camera.setDisplayOrientation(90);
        // Runs before the parameters below are read, because defaultFocusMode does its own get and
        // set of the parameters.
        defaultFocusMode();
        
        Camera.Parameters params = camera.getParameters();
        params.setPictureFormat(ImageFormat.JPEG);
        params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
        // A camera without a flash unit lists no flash modes, and refuses any
        if (params.getSupportedFlashModes() != null
                && params.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_AUTO)) {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
        }
        
        camera.setParameters(params);
    }
    
    /**
     * Chooses the first supported focus mode in the order continuous-picture, EDOF, auto; if none
     * of these is supported, it falls back to fixed. It runs on surface creation and again after
     * each tap-to-focus, which undoes that handler's switch to auto.
     */
    private void defaultFocusMode() {
        String focusMode;
        
        Camera.Parameters params = camera.getParameters();
        
        if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
        } else if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_EDOF)) {
            focusMode = Camera.Parameters.FOCUS_MODE_EDOF;
        } else if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
        } else {
            focusMode = Camera.Parameters.FOCUS_MODE_FIXED;
        }
        
        params.setFocusMode(focusMode);
        camera.setParameters(params);
    }
    
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clears the callback and stops the preview before release, then nulls the field so a
        // later surfaceCreated opens a fresh camera.
        _previewRunning = false;
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    /**
     * Tap-to-focus: it switches to auto mode so that autoFocus runs a single scan. On a camera
     * without auto mode it returns without focusing.
     */
    @Override
    public void onClick(View v) {
        if (!_isFocusing) {
            String focusMode;
            
            Camera.Parameters params = camera.getParameters();
            
            if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
            } else {
                return;
            }
            
            params.setFocusMode(focusMode);
            camera.setParameters(params);
            
            _isFocusing = true;
            
            camera.autoFocus(new Camera.AutoFocusCallback() {
                public void onAutoFocus(boolean success, Camera camera) {
                    _isFocusing = false;
                    defaultFocusMode();
                }
            });
        }
    }
    
    /**
     * A capture starts only while the preview runs and no focus is in progress; the flag stays set
     * until the JPEG arrives.
     */
    public void requestPhoto() {
        if (_previewRunning && !_isFocusing) {
            _isFocusing = true;
            camera.autoFocus(_autoFocusCallback);
        }
    }
    
    Camera.AutoFocusCallback _autoFocusCallback = new Camera.AutoFocusCallback() {
        // The picture is taken whether or not focus succeeded.
        public void onAutoFocus(boolean success, Camera camera) {
            // One callback serves as both the raw and the JPEG callback; the raw call can arrive
            // with null data, which the null check below skips.
            CameraActivity.this.camera.takePicture(null, _pictureCallback, _pictureCallback);
        }
    };
    
    Camera.PictureCallback _pictureCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] imageData, Camera camera) {
            // Only a non-null JPEG call stores the image, opens CreateActivity and clears the
            // focusing flag.
            if (imageData != null) {
                gotoCreate(HPImageUtils.storeCameraImage(imageData, 100,
                        720, 480,
                        true));
                _isFocusing = false;
            }
        }
    };
    
    /**
     * Saves the bitmap as the "original" scratch image, which CreateActivity is started to use,
     * and passes the photo's coordinates as EXTRA_LAT and EXTRA_LON.
     */
    private void gotoCreate(Bitmap bmp, float gpsLatitude, float gpsLongitude) {
        HPImageUtils.storeScratchImage(bmp, "original");

        Intent create = new Intent(HPApplication.context(), CreateActivity.class);
        create.putExtra("EXTRA_LAT", gpsLatitude);
        create.putExtra("EXTRA_LON", gpsLongitude);
        startActivity(create);
    }

    /**
     * Same as the overload above, but with no location extras.
     */
    private void gotoCreate(Bitmap bmp) {
        HPImageUtils.storeScratchImage(bmp, "original");
        
        Intent create = new Intent(HPApplication.context(), CreateActivity.class);
        startActivity(create);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 5678 is the request code the control bar's source button uses for the image chooser.
        if (resultCode == RESULT_OK && requestCode == 5678) {
            Uri selectedImageUri = data.getData();
            
            String selectedImagePath = HPImageUtils
                    .getMediaPath(this, selectedImageUri);
            
            // When the media path cannot be resolved, it falls back to the URI's own path.
            if (selectedImagePath == null) {
                selectedImagePath = selectedImageUri.getPath();
            }
            
            // getLatLong fills this array as latitude then longitude, and returns false when the
            // image has no GPS tags.
            float[] latLong = new float[2];
            boolean hasLatLong = false;
            
            try {
                ExifInterface exif = new ExifInterface(selectedImagePath);
                hasLatLong = exif.getLatLong(latLong);
            } catch (IOException e) {
                // No readable EXIF data; continue without a location
            }
            
            try {
                // Loads the chosen file through a file URI built from the resolved path; failure
                // shows a toast and keeps the camera screen open.
                Bitmap source = HPImageUtils.imageFromUri(Uri.parse("file://" + selectedImagePath),
                        720, 480, true);
                
                if (hasLatLong) {
                    gotoCreate(source, latLong[0], latLong[1]);
                } else {
                    gotoCreate(source);
                }
            } catch (IOException e) {
                e.printStackTrace();
                showToast("Couldn't open that photo. Try another.");
            }
        }
    }
}
