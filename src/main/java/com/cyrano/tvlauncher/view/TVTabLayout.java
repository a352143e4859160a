/*
 * Shows a horizontal, scrollable row of text tabs for a TV remote: setTabList turns each
 * TypeTitleBear into a focusable TextView inside a LinearLayout held by a HorizontalScrollView.
 * Clicks and D-pad left or right all go through setSelectedIndex, which moves the selected state
 * and focus, posts the callback runnable and animates the scroll so the chosen tab sits centred.
 * selectedIndex is the shared state read by key handling, focus search and the scroll animation.
 * onMeasure sizes the view to its tabs' total width, capped near the screen width, at a fixed
 * height.
 */
package com.cyrano.tvlauncher.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.cyrano.tvlauncher.R;
import com.cyrano.tvlauncher.dao.bean.TypeTitleBear;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TVTabLayout extends FrameLayout {
    private int defaultPadding;
    private int defaultTopPadding;
    private boolean isTouchMode;
    private HorizontalScrollView scrollView;
    private LinearLayout containerLayout;
    /**
     * Index of the selected child in containerLayout; it starts at 0, matching the first tab that
     * addTabView marks selected.
     */
    private int selectedIndex;
    /**
     * Upper bound on this view's width, the display width minus 60 pixels, applied in onMeasure.
     */
    private int mMaxWidth;
    private int spacing;
    private String TAG = "TabLayout";
    private ValueAnimator scrollAnimator = null;
    private long tabIndicatorAnimationDuration = 300;
    private FastOutSlowInInterpolator scrollAnimationInterpolator = new FastOutSlowInInterpolator();
    public ArrayList<TypeTitleBear> tabData = new ArrayList<>();
    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // A tab's position among containerLayout's children is its index, so tabs need no
            // stored index of their own.
            int index = ((ViewGroup) view.getParent()).indexOfChild(view);
            setSelectedIndex(index);
        }
    };
    /**
     * One reused runnable; setSelectedIndex removes the pending post before posting it again, so
     * quick selections leave at most one queued.
     */
    private CallbackRunnable callbackRunnable;

    public interface OnTabSelectListener {
    }

    public class CallbackRunnable implements Runnable {
        private int selectedIndex;

        @Override
        public void run() {
            // no tab-select listener is kept, so there is nothing to notify
        }

        public CallbackRunnable(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }

        public final void setSelectedIndex(int value) {
            this.selectedIndex = value;
        }
    }

    public void setOnTabSelectListener(OnTabSelectListener onTabSelectListener) {
    }

    public TVTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TVTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        selectedIndex = 0;
        init(context);
    }

    private void init(Context context) {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        setClipChildren(false);
        defaultPadding = (int) getResources().getDimension(R.dimen.sm_4);
        defaultTopPadding = (int) getResources().getDimension(R.dimen.sm_8);
        spacing = (int) getResources().getDimension(R.dimen.sm_16);
        mMaxWidth = dm.widthPixels - 60;
        scrollView = new HorizontalScrollView(context);
        scrollView.setHorizontalScrollBarEnabled(false);
        // The scroll view takes focus before its children, and its focus listener then hands focus
        // on to the selected tab.
        scrollView.setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            scrollView.setFocusable(FOCUSABLE);
        }
        containerLayout = new LinearLayout(context);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        scrollView.addView(containerLayout, layoutParams);
        LayoutParams scrollParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        scrollParams.gravity = Gravity.CENTER_VERTICAL;
        addView(scrollView, scrollParams);

        scrollView.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // With no tabs set yet, focus stays on the scroll view.
                if (hasFocus && containerLayout.getChildAt(selectedIndex) != null) {
                    // Focus arriving on the scroll view is moved at once to the selected tab, so
                    // the remote lands on the tab last chosen rather than on the container.
                    containerLayout.getChildAt(selectedIndex).requestFocus();
                }
            }
        });

        callbackRunnable = new CallbackRunnable(0);
    }

    public final void setTabList(List<TypeTitleBear> tabs) {
        this.tabData.clear();
        // The list's items are copied into tabData, so later changes to the caller's list do not
        // touch it.
        this.tabData.addAll(tabs);
        // The earlier tabs are removed, so the new first tab starts selected.
        containerLayout.removeAllViews();
        selectedIndex = 0;
        addAllTabs();
    }

    /**
     * Builds one TextView per tab in list order with the same size, padding and focus background,
     * then appends each through addTabView.
     */
    private final void addAllTabs() {
        Iterator<TypeTitleBear> it = this.tabData.iterator();
        while (it.hasNext()) {
            TypeTitleBear tab = it.next();
            TextView tabView = new TextView(getContext());
            tabView.setText(tab.getType_name());
            tabView.setTextColor(Color.WHITE);
            tabView.setGravity(Gravity.CENTER);
            tabView.setFocusable(true);
            tabView.setMinWidth((int) getContext().getResources().getDimension(R.dimen.sm_110));
            tabView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) getContext().getResources().getDimension(R.dimen.sm_22));
            tabView.setPadding((int) getContext().getResources().getDimension(R.dimen.sm_20),
                    (int) getContext().getResources().getDimension(R.dimen.sm_8),
                    (int) getContext().getResources().getDimension(R.dimen.sm_20),
                    (int) getContext().getResources().getDimension(R.dimen.sm_8));
            tabView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.tab_button_focus));
            addTabView(tabView, this.isTouchMode);
        }
    }

    private final void addTabView(View tabView, boolean isTouchMode) {
        // A view already in the container is not added twice, and only the first tab added to an
        // empty container starts selected.
        if (containerLayout.indexOfChild(tabView) == -1) {
            tabView.setOnClickListener(this.onClickListener);
            if (containerLayout.getChildCount() == 0) {
                tabView.setSelected(true);
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    (int) getContext().getResources().getDimension(R.dimen.sm_60));
            containerLayout.addView(tabView, layoutParams);
        }
    }

    public void setSelectedIndex(int index) {

        // Out-of-range indexes, including any index when there are no tabs, are ignored and the
        // selection stays as it was.
        if (index < 0) {
            return;
        }
        if (containerLayout.getChildCount() == 0) {
            return;
        }
        if (index >= containerLayout.getChildCount()) {
            return;
        }
        // The stored index is clamped into the child range before use, e.g. a stored 5 with 3 tabs
        // gives lastIndex 2, so getChildAt below returns a real tab.
        int lastIndex = selectedIndex;
        if (selectedIndex < 0) {
            lastIndex = 0;
        }
        if (selectedIndex > containerLayout.getChildCount() - 1) {
            lastIndex = containerLayout.getChildCount() - 1;
        }

        // Reselecting the current tab does nothing: no focus change, no callback and no scroll.
        if (lastIndex == index) {
            return;
        }

        containerLayout.getChildAt(lastIndex).setSelected(false);
        containerLayout.getChildAt(index).requestFocus();
        containerLayout.getChildAt(index).setSelected(true);
        selectedIndex = index;
        // Posting with delay 0 runs the callback on a later main-loop pass, after this selection
        // and its focus change are done.
        removeCallbacks(callbackRunnable);
        callbackRunnable.setSelectedIndex(index);
        postDelayed(callbackRunnable, 0);
        scrollToCurrentTab();

    }

    private void scrollToCurrentTab() {
        if (containerLayout.getChildCount() == 0) {
            return;
        }
        int startScrollX = 0;
        for (int i = 0; i < selectedIndex; i++) {
            startScrollX += containerLayout.getChildAt(i).getMeasuredWidth();
        }

        // The animation starts from the scroll view's actual position, so an interrupted animation
        // continues from where it stopped.
        startScrollX = scrollView.getScrollX();
        int targetScrollX = calculateScrollXForTab(selectedIndex);
        if (startScrollX != targetScrollX) {
            ensureScrollAnimator();
            // A running animation is cancelled and restarted with new end values, so fast D-pad
            // presses retarget the scroll instead of queueing.
            if (scrollAnimator != null && scrollAnimator.isRunning() && scrollAnimator != null) {
                scrollAnimator.cancel();
            }
            if (scrollAnimator != null) {
                scrollAnimator.setIntValues(startScrollX, targetScrollX);
            }
            if (scrollAnimator != null) {
                scrollAnimator.start();
            }
        }
    }

    /**
     * Returns the scroll offset that puts the tab's centre at the scroll view's centre, e.g. left
     * 300, width 110 and scroll view 800 give 300 + 55 - 400 = -45; an index with no child gives
     * 0.
     */
    private final int calculateScrollXForTab(int index) {
        View selectedTab = containerLayout.getChildAt(index);
        if (selectedTab == null) {
            return 0;
        }
        // centre the selected tab in the scroll view
        return selectedTab.getLeft() + (selectedTab.getWidth() / 2) - (scrollView.getWidth() / 2);
    }

    private final void ensureScrollAnimator() {
        // Created once on first use and reused; each update scrolls horizontally to the animated
        // value with fast-out-slow-in easing over 300 ms.
        if (scrollAnimator == null) {
            ValueAnimator valueAnimator = new ValueAnimator();
            valueAnimator.setInterpolator(scrollAnimationInterpolator);
            valueAnimator.setDuration(tabIndicatorAnimationDuration);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    scrollView.scrollTo((int) animator.getAnimatedValue(), 0);
                }
            });
            scrollAnimator = valueAnimator;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // On key down, right selects the next tab and left the previous one
        // and consumes the event; right on the last tab or left on the first falls through to the
        // default dispatch so focus can leave the row.
        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (selectedIndex != containerLayout.getChildCount() - 1) {
                    setSelectedIndex(selectedIndex + 1);
                    return true;
                }
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT && selectedIndex != 0) {
                setSelectedIndex(selectedIndex - 1);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void addFocusables(ArrayList views, int direction, int focusableMode) {
        // When focus enters from outside, only the selected tab is offered as a candidate, so
        // focus returns to it rather than to the tab nearest the arrival direction; once inside,
        // normal focus search applies.
        if (hasFocus()) {
            super.addFocusables(views, direction, focusableMode);
            return;
        }
        View targetView = containerLayout.getChildAt(selectedIndex);
        if (targetView != null && targetView.isFocusable()) {
            if (views != null) {
                views.add(targetView);
                return;
            }
            return;
        }
        super.addFocusables(views, direction, focusableMode);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The scroll view is measured first so containerLayout's measured width is the total width
        // of its tabs.
        measureChild(scrollView, widthMeasureSpec, heightMeasureSpec);
        int realWidth = containerLayout.getMeasuredWidth();
        // That width is capped at mMaxWidth, e.g. on a 1920-pixel display tabs totalling 2400 give
        // 1860 while 900 stays 900; the height is always the sm_80 dimension, whatever the parent
        // asks.
        if (realWidth > mMaxWidth) {
            realWidth = mMaxWidth;
        }
        int exactWidthSpec = MeasureSpec.makeMeasureSpec(realWidth, MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) getResources().getDimension(R.dimen.sm_80), MeasureSpec.EXACTLY);
        super.onMeasure(exactWidthSpec, heightMeasureSpec);
    }

}
