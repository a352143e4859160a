/*
 * Stand-in for the TvRecyclerView of the TvRecyclerView library (com.owen.tvrecyclerview),
 * written from its callers in this project. It is an androidx RecyclerView that reports focus
 * moves between its rows and D-pad keys that leave the list:
 *
 * - OnItemListener: onItemSelected(row, position) when a row (a direct child) gains focus, and
 *   onItemPreSelected(row, position) for the row that had it, when focus moves to another row or
 *   leaves the list. Focus is followed through requestChildFocus and a global focus listener, so
 *   it works for row.requestFocus() as well as for D-pad moves. A row that is rebuilt at the same
 *   position (notifyItemChanged) and takes the focus back reports nothing. Callbacks that would
 *   fall inside a layout pass are posted to run after it.
 * - onItemClick(row, position) on a DPAD_CENTER/ENTER key up that the focused row did not handle
 *   itself. The rows' own click listeners (set by the adapters) are left alone: a clickable row
 *   takes the key and runs its listener, so one choice is not acted on twice.
 * - OnInBorderKeyEventListener: a D-pad key down that would move focus out of the list (no
 *   focusable row that way inside the list, and no more items that way) is reported with the
 *   focused row; the key is consumed when the listener returns true. Moves inside the list are
 *   done here (the next row is focused, scrolling to it when it is not laid out yet).
 * - setSelection(position) scrolls to a row and focuses it; getSelectedPosition() is the adapter
 *   position of the focused row, or the last one that had focus (-1 before any).
 * - When the list itself is asked to take focus, the last selected row gets it when laid out.
 */
package com.owen.tvrecyclerview.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class TvRecyclerView extends RecyclerView {

    public interface OnItemListener {
        void onItemPreSelected(TvRecyclerView parent, View itemView, int position);

        void onItemSelected(TvRecyclerView parent, View itemView, int position);

        void onItemClick(TvRecyclerView parent, View itemView, int position);
    }

    public interface OnInBorderKeyEventListener {
        boolean onInBorderKeyEvent(int direction, View focused);
    }

    private OnItemListener mOnItemListener;
    private OnInBorderKeyEventListener mOnInBorderKeyEventListener;

    /** Row that holds focus as last reported through the listener, and its position. */
    private View mFocusedRow;
    private int mFocusedPosition = NO_POSITION;
    /** Position of the last row that had focus; kept after focus leaves the list. */
    private int mSelectedPosition = NO_POSITION;
    /** Position given to setSelection whose row was not laid out yet. */
    private int mPendingSelection = NO_POSITION;

    private final Runnable mPendingSelectionRunnable = new Runnable() {
        @Override
        public void run() {
            applyPendingSelection();
        }
    };

    /** Focus events that came during a layout pass, delivered in order right after it. */
    private final List<ItemEvent> mDeferredEvents = new ArrayList<>();

    private final Runnable mDeferredEventsRunnable = new Runnable() {
        @Override
        public void run() {
            deliverDeferredEvents();
        }
    };

    private final ViewTreeObserver.OnGlobalFocusChangeListener mGlobalFocusListener =
            new ViewTreeObserver.OnGlobalFocusChangeListener() {
                @Override
                public void onGlobalFocusChanged(View oldFocus, View newFocus) {
                    onFocusMoved(newFocus);
                }
            };

    public TvRecyclerView(Context context) {
        super(context);
    }

    public TvRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemListener(OnItemListener listener) {
        mOnItemListener = listener;
    }

    public void setOnInBorderKeyEventListener(OnInBorderKeyEventListener listener) {
        mOnInBorderKeyEventListener = listener;
    }

    /** Adapter position of the row holding focus, else of the last row that had it, else -1. */
    public int getSelectedPosition() {
        View row = getFocusedChild();
        if (row != null) {
            int position = positionOf(row);
            if (position != NO_POSITION) {
                return position;
            }
        }
        return mSelectedPosition;
    }

    /** Scrolls to the row at position and gives it focus (after layout when not laid out yet). */
    public void setSelection(int position) {
        Adapter<?> adapter = getAdapter();
        if (adapter == null || position < 0 || position >= adapter.getItemCount()) {
            return;
        }
        mPendingSelection = NO_POSITION;
        removeCallbacks(mPendingSelectionRunnable);
        ViewHolder holder = findViewHolderForAdapterPosition(position);
        if (holder != null && holder.itemView.requestFocus()) {
            return;
        }
        mPendingSelection = position;
        scrollToPosition(position);
        post(mPendingSelectionRunnable);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        applyPendingSelection();
    }

    private void applyPendingSelection() {
        if (mPendingSelection == NO_POSITION || isComputingLayout()) {
            return;
        }
        ViewHolder holder = findViewHolderForAdapterPosition(mPendingSelection);
        if (holder == null) {
            return;
        }
        mPendingSelection = NO_POSITION;
        holder.itemView.requestFocus();
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        if (!isComputingLayout()) {
            int target = mPendingSelection != NO_POSITION ? mPendingSelection : mSelectedPosition;
            if (target != NO_POSITION) {
                ViewHolder holder = findViewHolderForAdapterPosition(target);
                if (holder != null && holder.itemView.requestFocus(direction, previouslyFocusedRect)) {
                    return true;
                }
            }
        }
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        if (child == null || child.getParent() != this) {
            return;
        }
        int position = positionOf(child);
        if (position == NO_POSITION) {
            return;
        }
        if (position != mFocusedPosition && !isComputingLayout()) {
            // Focus moved to another row outside a layout pass (user or code): that replaces a
            // pending selection. A row rebuilt at the same position taking focus back does not.
            mPendingSelection = NO_POSITION;
        }
        rowFocused(child, position);
    }

    private void rowFocused(View row, int position) {
        mSelectedPosition = position;
        if (position == mFocusedPosition) {
            mFocusedRow = row;
            return;
        }
        View oldRow = mFocusedRow;
        int oldPosition = mFocusedPosition;
        mFocusedRow = row;
        mFocusedPosition = position;
        if (oldPosition != NO_POSITION) {
            dispatchItemEvent(false, oldRow, oldPosition);
        }
        dispatchItemEvent(true, row, position);
    }

    /** Called for every focus change in the window: notices focus leaving this list. */
    private void onFocusMoved(View newFocus) {
        if (mFocusedPosition == NO_POSITION) {
            return;
        }
        if (newFocus != null && newFocus != this && isInside(newFocus)) {
            return;
        }
        View oldRow = mFocusedRow;
        int oldPosition = mFocusedPosition;
        mFocusedRow = null;
        mFocusedPosition = NO_POSITION;
        dispatchItemEvent(false, oldRow, oldPosition);
    }

    private void dispatchItemEvent(boolean selected, View row, int position) {
        if (mOnItemListener == null) {
            return;
        }
        if (isComputingLayout() || !mDeferredEvents.isEmpty()) {
            // Inside a layout pass the listener may not change the adapter: run it just after,
            // keeping the order of the events.
            mDeferredEvents.add(new ItemEvent(selected, row, position));
            removeCallbacks(mDeferredEventsRunnable);
            post(mDeferredEventsRunnable);
            return;
        }
        deliverItemEvent(selected, row, position);
    }

    private void deliverItemEvent(boolean selected, View row, int position) {
        if (mOnItemListener == null) {
            return;
        }
        if (selected) {
            mOnItemListener.onItemSelected(this, row, position);
        } else {
            mOnItemListener.onItemPreSelected(this, row, position);
        }
    }

    private void deliverDeferredEvents() {
        if (isComputingLayout()) {
            post(mDeferredEventsRunnable);
            return;
        }
        List<ItemEvent> events = new ArrayList<>(mDeferredEvents);
        mDeferredEvents.clear();
        for (ItemEvent event : events) {
            deliverItemEvent(event.selected, event.row, event.position);
        }
    }

    private static final class ItemEvent {
        final boolean selected;
        final View row;
        final int position;

        ItemEvent(boolean selected, View row, int position) {
            this.selected = selected;
            this.row = row;
            this.position = position;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        int direction = directionOf(keyCode);
        if (direction != 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
            View focused = findFocus();
            View row = getFocusedChild();
            if (focused != null && focused != this && row != null && row.getParent() == this) {
                return dispatchDirectionKey(event, direction, focused, row);
            }
        }
        if (isConfirmKey(keyCode) && event.getAction() == KeyEvent.ACTION_UP) {
            if (super.dispatchKeyEvent(event)) {
                return true;
            }
            View row = getFocusedChild();
            if (row != null && row.getParent() == this && mOnItemListener != null && !event.isCanceled()) {
                int position = positionOf(row);
                if (position != NO_POSITION) {
                    mOnItemListener.onItemClick(this, row, position);
                    return true;
                }
            }
            return false;
        }
        return super.dispatchKeyEvent(event);
    }

    private boolean dispatchDirectionKey(KeyEvent event, int direction, View focused, View row) {
        View next = FocusFinder.getInstance().findNextFocus(this, focused, direction);
        boolean moreItems = hasMoreItems(row, direction);
        if (next == null && !moreItems) {
            if (mOnInBorderKeyEventListener != null
                    && mOnInBorderKeyEventListener.onInBorderKeyEvent(direction, row)) {
                return true;
            }
            // Not consumed: the focused view, then the window, move focus out as usual.
            return super.dispatchKeyEvent(event);
        }
        if (super.dispatchKeyEvent(event)) {
            return true;
        }
        if (next != null) {
            return next.requestFocus(direction);
        }
        int position = positionOf(row);
        if (position == NO_POSITION) {
            return false;
        }
        boolean forward = direction == View.FOCUS_DOWN || direction == View.FOCUS_RIGHT;
        setSelection(forward ? position + 1 : position - 1);
        return true;
    }

    /** Whether the adapter has items past this row in the direction the list scrolls. */
    private boolean hasMoreItems(View row, int direction) {
        LayoutManager layoutManager = getLayoutManager();
        Adapter<?> adapter = getAdapter();
        if (layoutManager == null || adapter == null) {
            return false;
        }
        int position = positionOf(row);
        if (position == NO_POSITION) {
            return false;
        }
        boolean forward;
        if (layoutManager.canScrollVertically()
                && (direction == View.FOCUS_UP || direction == View.FOCUS_DOWN)) {
            forward = direction == View.FOCUS_DOWN;
        } else if (layoutManager.canScrollHorizontally()
                && (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT)) {
            forward = direction == View.FOCUS_RIGHT;
        } else {
            return false;
        }
        return forward ? position < adapter.getItemCount() - 1 : position > 0;
    }

    private int positionOf(View child) {
        if (child == null || child.getParent() != this) {
            return NO_POSITION;
        }
        int position = getChildAdapterPosition(child);
        if (position == NO_POSITION) {
            position = getChildLayoutPosition(child);
        }
        return position;
    }

    private boolean isInside(View view) {
        ViewParent parent = view.getParent();
        while (parent != null) {
            if (parent == this) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }

    private static int directionOf(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return View.FOCUS_LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return View.FOCUS_RIGHT;
            case KeyEvent.KEYCODE_DPAD_UP:
                return View.FOCUS_UP;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return View.FOCUS_DOWN;
            default:
                return 0;
        }
    }

    private static boolean isConfirmKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalFocusChangeListener(mGlobalFocusListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalFocusChangeListener(mGlobalFocusListener);
        removeCallbacks(mPendingSelectionRunnable);
        super.onDetachedFromWindow();
    }
}
