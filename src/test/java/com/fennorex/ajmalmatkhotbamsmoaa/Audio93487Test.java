/*
 * Runs the inherited tests expecting the info dialog to show the track's own title, "First track",
 * rather than its title tag. It also checks the toast of a failed read but, unlike its siblings,
 * not the dialog state afterwards.
 */
package com.fennorex.ajmalmatkhotbamsmoaa;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Audio93487's jobs, through the screen as the launcher opens it. */
public class Audio93487Test extends ScreenJobs {

    @Override
    protected int titleResId() {
        return R.string.Audio93487_activity_title;
    }

    /** This screen titles a file's info with the track's own title. */
    @Override
    protected void assertTrackInfoTitle(String shown) {
        assertEquals("First track", shown);
    }

    @Test
    public void trackInfoThatCannotBeReadSaysSo() throws Exception {
        makeUnreadable("silence2.wav");
        trackInfoUntilToast(1);
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }
}
