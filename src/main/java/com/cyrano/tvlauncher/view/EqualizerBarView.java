/*
 * Draws three bottom-aligned rounded bars whose heights drift toward random targets scaled from
 * the view height. Each bar has its own 320 ms linear ValueAnimator from 0 to 1. Every frame, the
 * update listener interpolates between fromHeights and toHeights and invalidates. Every repeat
 * calls pickNewSegment, which starts a new leg from the current height. onSizeChanged seeds the
 * heights once the size is known, start and stop pause or resume the animators, and
 * onDetachedFromWindow cancels them.
 */
package com.cyrano.tvlauncher.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.cyrano.tvlauncher.R;

import java.util.Random;

/**
 * 三根竖条形的"声音"指示动画 View。
 *
 * 每根的高度由三段独立（错开启动时间）的动画逐帧更新：
 *  1) 每次动画重复时，在 [minHeight, maxHeight] 内随机挑一个新的目标高度
 *  2) 每帧在当前起点与目标高度之间线性插值
 *  3) 动画 repeat mode = RESTART 无限循环
 *
 */
public class EqualizerBarView extends View {

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Random random = new Random();
    private final RectF barRect = new RectF();

    // 三根的实时高度（像素）
    private final float[] barHeights = new float[3];

    // 条高相对 View 高度的最小/最大比例
    private final float minBarRatio;
    private final float maxBarRatio;

    // 每根正在进行的"迭代"当前值与目标值（像素）
    private final float[] fromHeights = new float[3];
    private final float[] toHeights = new float[3];

    // 每根独立的动画器
    private final ValueAnimator[] animators = new ValueAnimator[3];

    /**
     * Stops start from running twice; stop and onDetachedFromWindow clear it.
     */
    private boolean running = false;

    public EqualizerBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EqualizerBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.EqualizerBarView);
        // 属性下标：0 条颜色，1 最大比例，2 最小比例
        int color = ta.getColor(R.styleable.EqualizerBarView_eqBarColor, 0xFF1EA5FA);
        // Both ratios pass through clampRatio, so an out-of-range attribute is pinned into [0, 1].
        minBarRatio = clampRatio(ta.getFloat(R.styleable.EqualizerBarView_eqMinRatio, 0.20f));
        maxBarRatio = clampRatio(ta.getFloat(R.styleable.EqualizerBarView_eqMaxRatio, 0.95f));
        ta.recycle();

        barPaint.setColor(color);
        barPaint.setStyle(Paint.Style.FILL);

        initAnimators();
    }

    /**
     * Pins the value to [0, 1]; for example 1.3 becomes 1 and -0.2 becomes 0.
     */
    private static float clampRatio(float v) {
        if (v < 0f) return 0f;
        if (v > 1f) return 1f;
        return v;
    }
    // 初始化三根独立动画器
    private void initAnimators() {

        for (int i = 0; i < 3; i++) {
            final int index = i;
            // t runs 0→1 over 320 ms. INFINITE plus RESTART makes each cycle one leg from
            // fromHeights to toHeights.
            ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
            va.setDuration(320);
            va.setInterpolator(new LinearInterpolator());
            va.setRepeatCount(ValueAnimator.INFINITE);
            va.setRepeatMode(ValueAnimator.RESTART);
            va.addUpdateListener(animation -> {
                float t = (float) animation.getAnimatedValue();
                // 在 from->to 之间插值，得到动画内部的平滑过渡（由 Interpolator 推进）

                float h = fromHeights[index] + (toHeights[index] - fromHeights[index]) * t;
                barHeights[index] = h;
                invalidate();
            });
            va.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationRepeat(Animator animation) {
                    // Fires at each cycle boundary. barHeights then holds the height the last
                    // frame drew, so the next leg starts from there without a jump.
                    pickNewSegment(index);
                }
            });
            animators[i] = va;
        }
    }

    private void pickNewSegment(int index) {
        int h = getHeight();
        // Before layout the height is 0, so the current leg is left unchanged.
        if (h <= 0) return;
        float minH = h * minBarRatio;
        float maxH = h * maxBarRatio;
        fromHeights[index] = barHeights[index];
        // Example: h 100 with ratios 0.20 and 0.95 picks a target in [20, 95) px.
        toHeights[index] = minH + random.nextFloat() * (maxH - minH);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Gives all three arrays the same value, so each bar holds still until its first repeat
        // picks a real target.
        if (h <= 0) return;
        float minH = h * minBarRatio;
        float maxH = h * maxBarRatio;
        for (int i = 0; i < 3; i++) {
            float v = minH + random.nextFloat() * (maxH - minH);
            barHeights[i] = v;
            fromHeights[i] = v;
            toHeights[i] = v;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) return;

        // 条宽与间距都为 View 宽度的 1/5；总宽度等于"3 根条 + 2 个间距"
        float gap = w / 10f * 2f;
        float totalWidth = 3 * gap + 2 * gap;
        // 居中起始
        float startX = (w - totalWidth) / 2f;
        // 圆角按条宽一半
        float cornerRadius =  gap / 2f;
        // 限制条高范围，以防首次 onDraw 早于 onSizeChanged 等异常情况下也能兜底
        float minH = h * minBarRatio;
        float maxH = h * maxBarRatio;

        for (int i = 0; i < 3; i++) {
            float barH = barHeights[i];
            // Clamping keeps a height seeded under an older size inside the current [minH, maxH].
            if (barH < minH) barH = minH;
            if (barH > maxH) barH = maxH;
            // Each step is one bar plus one gap; with gap 20, the bars start at x = 0, 40 and 80.
            float x = startX + i * (gap + gap);
            // The top is measured down from the top edge, so the bar grows upward from the bottom.
            float top = h  - barH;
            float bottom = h;
            barRect.set(x, top, x + gap, bottom);
            canvas.drawRoundRect(barRect, cornerRadius, cornerRadius, barPaint);
        }
    }

    /**
     * 供外部调用：开始或继续动画。
     * 首次调用或重新 start 时会重新挑选迭代段。
     */
    public void start() {
        if (running) return;
        running = true;
        for (int i = 0; i < animators.length; i++) {
            final ValueAnimator va = animators[i];
            if (va == null) continue;
            // Staggers the bars by 0, 106 and 212 ms so they move out of phase. The delay applies
            // only when start() launches the animator.
            va.setStartDelay(i * 106L);

            pickNewSegment(i);

            // After onDetachedFromWindow cancels the animators, isStarted is false, so they are
            // started fresh. After stop they are paused, so they are resumed instead.
            if (!va.isStarted()) {
                va.start();
            } else if (va.isPaused()) {
                va.resume();
            }
        }
    }

    /**
     * 供外部调用：暂停动画（保留当前高度）。
     */
    public void stop() {
        running = false;
        for (ValueAnimator va : animators) {
            if (va == null) continue;
            if (va.isStarted()) {
                // pause leaves barHeights untouched, so the bars freeze at their last drawn
                // height.
                va.pause();
            }
        }
    }

    /**
     * 运行时修改条颜色。
     */
    public void setBarColor(int color) {
        barPaint.setColor(color);
        invalidate();
    }

    public int getBarColor() {
        return barPaint.getColor();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        for (ValueAnimator va : animators) {
            // cancel ends the infinite loops; clearing running lets a later start() launch them
            // again.
            if (va != null) va.cancel();
        }
        running = false;
    }
}
