/*
 * Checks MessageDialog's buttons. With an empty title the title view is hidden. A button given a
 * listener runs it and leaves the dialog open, and a button given only its text dismisses the
 * dialog.
 */
package com.pelnovex.smartmesh.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.pelnovex.smartmesh.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageDialogTest {

    @Test
    public void aButtonWithoutListenerClosesTheDialogAndOneWithAListenerOnlyRunsIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MessageDialog dialog = new MessageDialog(activity, "", "Delete?");
        // A one-element array, so the anonymous listener can change the count.
        final int[] confirmed = {0};
        dialog.setPositiveButton("Yes", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmed[0]++;
            }
        });
        dialog.setNegativeButton("Cancel");
        dialog.show();
        assertEquals(View.GONE, dialog.findViewById(R.id.custom_dialog_title_tv).getVisibility());

        dialog.findViewById(R.id.confirm_btn).performClick();
        assertEquals(1, confirmed[0]);
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.cancel_btn).performClick();
        assertFalse(dialog.isShowing());
    }
}
