/*
 * Runs the inherited tests with blinksWhilePlaying set to true. It checks that a failed track-info
 * read toasts "Unable to get the track info" and that dialog 3 is no longer held.
 */
package com.fennorex.ajmalmatkhotbamsmoaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Audio93490's jobs, through the screen as the launcher opens it. */
public class Audio93490Test extends ScreenJobs {

    @Override
    protected int titleResId() {
        return R.string.Audio93490_activity_title;
    }

    @Override
    protected boolean blinksWhilePlaying() {
        return true;
    }

    @Test
    public void trackInfoThatCannotBeReadSaysSo() throws Exception {
        makeUnreadable("silence2.wav");
        trackInfoUntilToast(1);
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        // Robolectric's removeDialog forgets the dialog without dismissing it.
        assertNull(shadowOf(driver.screen).getDialogById(3));
    }
}
