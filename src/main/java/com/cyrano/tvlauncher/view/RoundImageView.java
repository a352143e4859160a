/*
 * Clips an ImageView to a rounded rectangle covering the whole view, with a corner radius read
 * from the sm_15 dimension at construction and changeable through setCornerRadius.
 */
package com.cyrano.tvlauncher.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.cyrano.tvlauncher.R;
import com.cyrano.tvlauncher.application.MyApplication;

public class RoundImageView extends ImageView {

    private float radius = MyApplication.application.getResources().getDimension(R.dimen.sm_15);

    private Path path = new Path();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint.setAntiAlias(true);
        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no drawable it returns before super.onDraw, so there is no image to clip.
        if (getDrawable() == null) {
            return;
        }

        path.reset();
        path.addRoundRect(new RectF(0f, 0f, getWidth(), getHeight()), radius, radius, Path.Direction.CW);
        canvas.clipPath(path);

        super.onDraw(canvas);
    }

    /**
     * Takes a radius in pixels and redraws; the new value is used for the rounded rectangle added
     * on the next onDraw.
     */
    public void setCornerRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

}
