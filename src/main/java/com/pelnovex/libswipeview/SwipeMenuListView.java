/*
 * Tracks each gesture through a single state machine, track, which both onInterceptTouchEvent and
 * onTouchEvent feed; it records the down point, the row under it and that row's starting offset.
 * TOUCH_SWIPE means a row is being dragged and TOUCH_CLOSED means the down only closed the open
 * row; while either holds, the list's own touch handling is held back. openRow is the one open row
 * and is cleared when that row closes or the adapter changes. Every row comes from the wrapping
 * adapter, and its buttons report taps back through onMenuButtonClick.
 */
package com.pelnovex.libswipeview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView whose rows slide left under a horizontal swipe to reveal menu buttons made by the
 * SwipeMenuCreator. A tap on a button goes to the OnMenuItemClickListener and closes the row; a
 * tap on a closed row is an ordinary item click. One row is open at a time: touching any other
 * place, or the open row's content, closes it.
 */
public class SwipeMenuListView extends ListView {
    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_SWIPE = 1;
    private static final int TOUCH_CLOSED = 2;

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    /**
     * Distance in pixels a finger must travel before a move can count as a swipe.
     */
    private final int touchSlop;

    private int touchState = TOUCH_NONE;
    private float downX;
    private float downY;
    /**
     * The row's offset at the down, so dragging an already open row continues from its open
     * position.
     */
    private int startOffset;
    /**
     * Row under the current gesture's down, or null when the down missed every row.
     */
    private SwipeMenuLayout touchRow;
    private SwipeMenuLayout openRow;
    /**
     * The down this view claimed in onInterceptTouchEvent; onTouchEvent compares by identity so
     * that event is not tracked twice.
     */
    private MotionEvent interceptedDown;

    public interface OnMenuItemClickListener {
        void onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.menuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old rows leave with the old adapter, so the open row is forgotten.
        openRow = null;
        // Each row of the app's adapter is wrapped so it can carry a menu; null clears the list.
        super.setAdapter(adapter == null ? null : new SwipeMenuAdapter(this, adapter));
    }

    SwipeMenuCreator getMenuCreator() {
        return menuCreator;
    }

    void closeRow(SwipeMenuLayout row) {
        // Works on any row; openRow is cleared only when it is this same row.
        row.setOffset(0);
        if (openRow == row) {
            openRow = null;
        }
    }

    void onMenuButtonClick(SwipeMenuLayout row, int index) {
        closeRow(row);
        if (menuItemClickListener != null) {
            menuItemClickListener.onMenuItemClick(row.getPosition(), row.getMenu(), index);
        }
    }

    private SwipeMenuLayout rowAt(float x, float y) {
        // pointToPosition takes list coordinates, and the child index is the position minus the
        // first visible one; any child that is not a row gives null.
        int position = pointToPosition((int) x, (int) y);
        if (position == INVALID_POSITION) {
            return null;
        }
        View child = getChildAt(position - getFirstVisiblePosition());
        return child instanceof SwipeMenuLayout ? (SwipeMenuLayout) child : null;
    }

    /**
     * Follows one gesture; returns true while the gesture belongs to the swipe menu rather than to
     * the list (a row being dragged, or a touch that only closed the open row).
     */
    private boolean track(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                touchState = TOUCH_NONE;
                touchRow = rowAt(downX, downY);
                // The open row closes unless the down lands on its own revealed buttons, so a down
                // on a button is not claimed here and the button's click can still arrive; getLeft
                // turns the list x into row coordinates.
                if (openRow != null && (openRow != touchRow || !openRow.isOnMenu(downX - openRow.getLeft()))) {
                    closeRow(openRow);
                    touchState = TOUCH_CLOSED;
                }
                startOffset = touchRow != null ? touchRow.getOffset() : 0;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                // A swipe needs a row with at least one button and a horizontal move longer than
                // both the slop and the vertical move; example: slop 16, dx 20 with dy 10 starts
                // one, dx 20 with dy 25 does not.
                if (touchState == TOUCH_NONE && touchRow != null && !touchRow.getMenu().getMenuItems().isEmpty()
                        && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    touchState = TOUCH_SWIPE;
                    // Stops ancestors from taking the gesture for their own scrolling once the
                    // swipe has started.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (touchState == TOUCH_SWIPE) {
                    // The offset follows the finger from where the row began; setOffset does the
                    // clamping.
                    touchRow.setOffset(startOffset + (int) dx);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touchState == TOUCH_SWIPE) {
                    // Snaps open past half the menu width: with a 300 px menu, release at -160
                    // opens to -300 and release at -140 closes.
                    if (touchRow.getOffset() < -touchRow.getMenuWidth() / 2) {
                        touchRow.setOffset(-touchRow.getMenuWidth());
                        openRow = touchRow;
                    } else {
                        closeRow(touchRow);
                    }
                }
                // The state resets for the next gesture, but a gesture that swiped or closed a row
                // still reports as owned at its end.
                boolean owned = touchState != TOUCH_NONE;
                touchState = TOUCH_NONE;
                return owned;
        }
        return touchState != TOUCH_NONE;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        interceptedDown = null;
        // Claiming the gesture sends this event and the rest of the gesture to onTouchEvent and
        // away from the children.
        if (track(ev)) {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // A DOWN taken here comes to onTouchEvent next; later events come there directly.
                interceptedDown = ev;
            }
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The state before this event tells whether the list itself has had the gesture until now.
        int before = touchState;
        boolean owned;
        // Already tracked when it was claimed in onInterceptTouchEvent.
        if (ev == interceptedDown) {
            interceptedDown = null;
            owned = true;
        } else {
            owned = track(ev);
        }
        // Once owned, the rest of the gesture stays owned, including the up that arrives after the
        // state has reset.
        if (owned || before != TOUCH_NONE) {
            if (before == TOUCH_NONE && ev.getActionMasked() != MotionEvent.ACTION_DOWN) {
                // The list had the gesture so far: cancel its press and scroll tracking.
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }
}
