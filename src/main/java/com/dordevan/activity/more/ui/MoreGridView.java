/*
 * Draws a repeating shelf image behind the grid's items so the grid looks like a stack of shelves.
 * All three constructors call init, which loads the shelf drawable and a bitmap once. On every
 * draw, dispatchDraw tiles the shelf down the view, lined up with the first visible child so the
 * shelves move with scrolling.
 */
package com.dordevan.activity.more.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.GridView;

import com.dordevan.R;
import com.dordevan.utils.ui.HPViewUtils;

public class MoreGridView extends GridView
{
    private Drawable        mShelfBackground;
    private Bitmap          mTempBmp;

    public MoreGridView(Context context)
    {
        super(context);
        init();
    }

    public MoreGridView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public MoreGridView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        mShelfBackground = getContext().getResources().getDrawable(R.drawable.multi_shelf);
        mTempBmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.action_bar_bg);
    }

    protected void dispatchDraw(Canvas canvas)
    {
        // offset the shelves by the first child's position so they scroll with the content
        int top = 0;
        if (getChildCount() > 0)
            top = getChildAt(0).getTop();

        int width = getWidth();
        int height = getHeight();
        float density = getContext().getResources().getDisplayMetrics().density;

        int shelfHeight = HPViewUtils.dpToPx(getContext(), 120 * density);

        Rect r = new Rect(0, 0, 0 ,0);
        // There is one shelf per full shelf height from the first row down, plus one for the
        // partial remainder. For example, height 800, top -50 and shelfHeight 300 give 850 / 300 =
        // 2, plus 1, so shelves start at -50, 250 and 550.
        int count = (height - top) / shelfHeight + 1;
        for (int i = 0; i < count; i++)
        {
            // Each shelf overhangs 30 pixels on both sides and 30 * density below its slot, so
            // neighbouring shelves overlap instead of leaving gaps.
            r.left = -30;
            r.top = top + i*shelfHeight;
            r.right = width + 30;

            r.bottom = (int) (r.top + shelfHeight + 30*density);
            mShelfBackground.setBounds(r);
            mShelfBackground.draw(canvas);
        }

        // Called after the shelves are drawn so the children are painted on top of them.
        super.dispatchDraw(canvas);
    }
    
}
