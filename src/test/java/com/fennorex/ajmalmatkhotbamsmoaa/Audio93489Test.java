package com.fennorex.ajmalmatkhotbamsmoaa;


/** Audio93489's jobs, through the screen as the launcher opens it. */
public class Audio93489Test extends ScreenJobs {

    @Override
    protected int titleResId() {
        return R.string.Audio93489_activity_title;
    }

    /** This screen blinks its current time while a track plays, and pausing ends the blink. */
    @Override
    protected void blink() throws Exception {
        driver.tapRow(0);
    }

    @Override
    protected void endBlink() throws Exception {
        driver.tap(R.id.pause);
    }
}
