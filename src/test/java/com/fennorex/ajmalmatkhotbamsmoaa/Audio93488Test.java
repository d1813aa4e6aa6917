/*
 * Runs the inherited tests unchanged and adds a failed-read check. After silence2.wav is made
 * unreadable, track info must toast the error and the latest dialog must not be an AlertDialog.
 */
package com.fennorex.ajmalmatkhotbamsmoaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Audio93488's jobs, through the screen as the launcher opens it. */
public class Audio93488Test extends ScreenJobs {

    @Override
    protected int titleResId() {
        return R.string.Audio93488_activity_title;
    }

    @Test
    public void trackInfoThatCannotBeReadSaysSo() throws Exception {
        makeUnreadable("silence2.wav");
        trackInfoUntilToast(1);
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        // This also passes when no dialog has been shown, since null instanceof anything is false.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }
}
