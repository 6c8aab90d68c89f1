/*
 * Checks the custom notification dialog on a plain Activity, with no program state: the title
 * lands in its title view, the view passed to setContentView becomes the only child of the
 * dialog's content frame instead of replacing its layout, and the OK button dismisses it.
 */
package com.lanvino.voip.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solmetro.gd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomNotificDlgTest {

    @Test
    public void showsTitleAndContentInItsFrameAndOkDismisses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomNotificDlg dlg = new CustomNotificDlg(activity);
        dlg.setTitle("Voicemail");
        TextView body = new TextView(activity);
        dlg.setContentView(body);
        dlg.show();

        assertEquals("Voicemail", ((TextView) dlg.findViewById(R.id.tvTitleText_customNotifDlg)).getText().toString());
        ViewGroup frame = (ViewGroup) dlg.findViewById(R.id.flDlgContent_customNotifDlg);
        // One child only: the frame holds exactly the view given, nothing left over from the
        // dialog's own layout.
        assertEquals(1, frame.getChildCount());
        assertSame(body, frame.getChildAt(0));
        assertTrue(dlg.isShowing());

        // The dialog is shown before this, so isShowing going false proves the OK button's handler
        // dismissed it.
        dlg.findViewById(R.id.btnOk_customNotifDlg).performClick();
        assertFalse(dlg.isShowing());
    }
}
