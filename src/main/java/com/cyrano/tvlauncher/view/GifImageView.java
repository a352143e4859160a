/*
 * Plays a sequence of drawable frames by redrawing itself on a timer. setFrames decodes every
 * resource into a Bitmap array up front, and start sets the running flag and triggers a draw. Each
 * onDraw paints the current frame scaled to fit, and while running, once the frame's interval has
 * passed, it posts the next invalidate and advances the index; other redraws leave the frame as it
 * is. stop only clears the flag, so the loop ends after the pending redraw.
 * releaseFrames recycles the bitmaps and resets all state, and setFrames calls it first.
 */
package com.cyrano.tvlauncher.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * 用于播放一组静态图片序列（模拟 GIF 动画效果）。
 *
 * 使用方式：
 *   调用 setFrames(...) 时传入帧的资源 ID 数组，帧间隔默认 120ms，可通过 setFrameInterval 调整
 *
 */
public class GifImageView extends View {

    private Bitmap[] mFrames;
    private int mFrameCount = 0;
    private int mCurrentFrame = 0;
    private int mFrameIntervalMs = 120;
    private boolean isRunning = false;
    private boolean isSetFrames = false;
    /** Uptime at which the next frame is due; draws before it do not advance the animation. */
    private long mNextFrameAt = 0;
    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 设置帧动画资源（每一帧一张独立的图片，由 resIds 按顺序组成）
     * @param frameResIds 每一帧对应的 drawable 资源 ID，例如 new int[]{R.drawable.g1_1, R.drawable.g1_2, ...}
     */
    public void setFrames(int[] frameResIds) {
        // Frees any earlier frames and clears isRunning before loading. A null or empty array
        // leaves the view blank.
        releaseFrames();
        if (frameResIds == null || frameResIds.length == 0){
            isSetFrames = false;
            return;
        }
        mFrames = new Bitmap[frameResIds.length];
        for (int i = 0; i < frameResIds.length; i++) {
            // A failed decode leaves null in this slot. onDraw draws nothing for a null frame
            // but still moves on to the next one.
            mFrames[i] = decodeResource(frameResIds[i]);
        }

        mFrameCount = mFrames.length;
        mCurrentFrame = 0;
        isSetFrames = mFrameCount > 0;
        invalidate();
    }

    /**
     * 设置帧间隔（默认 120ms，最小 16ms）
     */
    public void setFrameInterval(int ms) {
        // Floors the interval at 16 ms; for example 10 becomes 16, and 200 stays 200.
        mFrameIntervalMs = ms < 16 ? 16 : ms;
    }

    private Bitmap decodeResource(int resId) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opts.inMutable = false;
        InputStream is = null;
        try {
            is = getResources().openRawResource(resId);
            return  BitmapFactory.decodeStream(is, null, opts);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (is != null) {
                try {
                    // Closing in finally releases the stream on both success and failure; a close
                    // error is ignored.
                    is.close();
                } catch (IOException ignore) {}
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!isSetFrames || mFrames == null || mFrameCount == 0) {
            return;
        }

        Bitmap frame = mFrames[mCurrentFrame];
        // 安排下一帧
        if (isRunning && mFrameCount > 1 && SystemClock.uptimeMillis() >= mNextFrameAt) {
            // The redraw is posted before the index advances, so each frame stays for one
            // interval. The modulo wraps the index, so with 4 frames index 3 goes to 0. A single
            // frame never reschedules.
            mNextFrameAt = SystemClock.uptimeMillis() + mFrameIntervalMs;
            postInvalidateDelayed(mFrameIntervalMs);
            mCurrentFrame = (mCurrentFrame + 1) % mFrameCount;
        }
        if (frame == null || frame.isRecycled()) {
            return;
        }

        int vWidth = getWidth();
        int vHeight = getHeight();
        if (vWidth == 0 || vHeight == 0) {
            // Before layout the view size is 0, so the frame is drawn unscaled at the origin.
            canvas.drawBitmap(frame, 0, 0, null);
        } else {
            // 等比例缩放至控件范围内（与 ImageView 的 CENTER_INSIDE 行为一致），居中绘制
            float scale = Math.min(vWidth / (float) frame.getWidth(),
                                    vHeight / (float) frame.getHeight());
            int destWidth = (int) (frame.getWidth() * scale);
            int destHeight = (int) (frame.getHeight() * scale);
            int left = (vWidth - destWidth) / 2;
            int top = (vHeight - destHeight) / 2;
            canvas.drawBitmap(frame, null, new Rect(left, top, left + destWidth, top + destHeight), null);
        }
    }

    /** 开始播放动画 */
    public void start() {
        if (!isSetFrames || mFrameCount == 0) return;
        if (!isRunning) {
            isRunning = true;
            // Playback always restarts from the first frame.
            mCurrentFrame = 0;
            invalidate();
        }
    }

    /** 停止播放动画 */
    public void stop() {
        if (isRunning) {
            // Only the flag changes; an already posted redraw still draws once but schedules
            // nothing more.
            isRunning = false;
        }
    }

    /**
     * 释放所有帧 Bitmap
     */
    public void releaseFrames() {
        if (mFrames != null) {
            for (Bitmap b : mFrames) {
                if (b != null && !b.isRecycled()) {
                    b.recycle();
                }
            }
            // Dropping the array makes onDraw see mFrames null, so recycled bitmaps are never
            // drawn.
            mFrames = null;
        }
        mFrameCount = 0;
        mCurrentFrame = 0;
        isSetFrames = false;
        isRunning = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Ends the redraw loop but keeps the frames, so start() after reattaching plays them
        // again.
        stop();
        super.onDetachedFromWindow();
    }
}
