/*
 * Runs the inherited tests unchanged except that blinksWhilePlaying is true for this screen.
 */
package com.fennorex.ajmalmatkhotbamsmoaa;


/** Audio93489's jobs, through the screen as the launcher opens it. */
public class Audio93489Test extends ScreenJobs {

    @Override
    protected int titleResId() {
        return R.string.Audio93489_activity_title;
    }

    @Override
    protected boolean blinksWhilePlaying() {
        return true;
    }
}
