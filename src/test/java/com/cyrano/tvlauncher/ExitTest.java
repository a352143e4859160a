/*
 * Checks the live screen's BACK handling: BACK first closes an open channel panel, and only then
 * shows a VodExitConfirmDialog. The dialog's buttons either open EmpowerActivity, finish the
 * activity, or (when SplashActivity.grzx is 0) cancel. Started activities are read through
 * Robolectric's shadow, which hands out each started intent only once.
 */
package com.cyrano.tvlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;

import com.cyrano.tvlauncher.view.VodExitConfirmDialog;
import com.cyrano.tvlauncher.vod.VodTVLivePlayActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 12: BACK closes an open panel, else asks to exit. */
public class ExitTest extends AppRun {

    /** The live screen after its start play was refused (the personal centre it opened is consumed). */
    private VodTVLivePlayActivity started() {
        VodTVLivePlayActivity live = startApp();
        // getNextStartedActivity removes the intent it returns, so the check at 428 sees only the
        // intent the dialog button starts.
        waitFor(() -> shadowOf(live).getNextStartedActivity() != null);
        return live;
    }

    @Test
    public void backClosesThePanelThenAsksAndExitsOrOpensThePersonalCentre() {
        VodTVLivePlayActivity live = started();
        View list = field(live, "ll_video_source");
        key(live, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.VISIBLE, list.getVisibility());
        key(live, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, list.getVisibility());
        // The first BACK only closed the panel, so no dialog has been created yet.
        assertNull(ShadowDialog.getLatestDialog());

        key(live, KeyEvent.KEYCODE_BACK);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof VodExitConfirmDialog && dialog.isShowing());
        // The personal-centre button starts EmpowerActivity and dismisses the dialog.
        dialog.findViewById(R.id.btn_vod_exit_personal_center).performClick();
        assertEquals(EmpowerActivity.class.getName(),
                shadowOf(live).getNextStartedActivity().getComponent().getClassName());
        assertFalse(dialog.isShowing());

        key(live, KeyEvent.KEYCODE_BACK);
        // The same dialog instance is shown again, so the dialog is reused between BACK presses.
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_vod_exit_rest).performClick();
        assertTrue(live.isFinishing());
    }

    @Test
    public void withoutPersonalCentreTheDialogOffersCancel() {
        VodTVLivePlayActivity live = started();
        // The flag is changed after start and before BACK, so its value when the dialog is shown
        // decides which buttons appear.
        SplashActivity.grzx = 0;
        key(live, KeyEvent.KEYCODE_BACK);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_vod_exit_personal_center).getVisibility());
        View cancel = dialog.findViewById(R.id.btn_vod_cancel);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        cancel.performClick();
        assertFalse(dialog.isShowing());
        // Cancel only dismisses the dialog; the activity keeps running.
        assertFalse(live.isFinishing());
    }
}
