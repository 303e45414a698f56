/*
 * Drives a SwipeMenuListView in a Robolectric activity with synthetic touches and checks both its
 * swipe menu and its item clicks. touch dispatches one MotionEvent and then drains the main
 * looper, so scrolling and posted work finish before the next step. drag sends down, two moves and
 * up, and tap adds a one-second idle so the delayed item click runs. Both listeners write into one
 * events list, so the last assertion fixes exactly which clicks happened and in what order.
 */
package com.pelnovex.libswipeview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SwipeMenuListViewTest {

    private void touch(SwipeMenuListView list, int action, float x, float y) {
        // Down time and event time are the same, and meta state is 0.
        long now = SystemClock.uptimeMillis();
        MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
        list.dispatchTouchEvent(ev);
        // The event goes back to the pool after dispatch, since the list does not keep it.
        ev.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void drag(SwipeMenuListView list, float fromX, float toX, float y) {
        touch(list, MotionEvent.ACTION_DOWN, fromX, y);
        // A midpoint move splits the drag into two steps, as a real finger would.
        touch(list, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y);
        touch(list, MotionEvent.ACTION_MOVE, toX, y);
        touch(list, MotionEvent.ACTION_UP, toX, y);
    }

    private void tap(SwipeMenuListView list, float x, float y) {
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        touch(list, MotionEvent.ACTION_UP, x, y);
        // The list performs an item click after the pressed-state delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void swipeRevealsTheMenuWhoseButtonReportsRowAndIndexWhileATapOnAClosedRowIsAnItemClick() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final SwipeMenuListView list = new SwipeMenuListView(activity, null);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
                new String[]{"lamp 1", "lamp 2", "lamp 3"}));
        list.setMenuCreator(new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem item = new SwipeMenuItem(list.getContext());
                // Width 100 is the open offset checked later as -100. Height 120 becomes the row
                // height asserted below.
                item.setWidth(100);
                item.setHeight(120);
                item.setTitle("Edit");
                menu.addMenuItem(item);
            }
        });
        final List<String> events = new ArrayList<>();
        list.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                events.add("menu " + position + " " + index);
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                events.add("item " + position);
            }
        });
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        // With the list at its top, child 1 is adapter position 1.
        View row = list.getChildAt(1);
        int width = list.getWidth();
        float y = row.getTop() + row.getHeight() / 2f;
        assertEquals(120, row.getHeight());

        // A short drag springs back; a long one opens the row by the menu width.
        drag(list, width - 20, width - 50, y);
        // A 30 px drag springs back to 0, while a 180 px drag opens the row to -100, the full menu
        // width.
        assertEquals(0, ((SwipeMenuLayout) row).getOffset());
        drag(list, width - 20, width - 200, y);
        assertEquals(-100, ((SwipeMenuLayout) row).getOffset());

        // x = width - 50 lies inside the 100 px menu of the open row. The tap records "menu 1 0"
        // and closes the row.
        tap(list, width - 50, y);
        assertEquals(0, ((SwipeMenuLayout) row).getOffset());
        // Row 2 is closed, so the tap records "item 2".
        tap(list, 40, list.getChildAt(2).getTop() + 10);

        // A touch elsewhere only closes an open row.
        drag(list, width - 20, width - 200, y);
        // Tapping row 0 while row 1 is open closes row 1 without an item click, so only two events
        // are recorded.
        tap(list, 40, list.getChildAt(0).getTop() + 10);
        assertEquals(0, ((SwipeMenuLayout) row).getOffset());
        assertEquals("[menu 1 0, item 2]", events.toString());
    }
}
