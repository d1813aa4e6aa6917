/*
 * Gives the inherited ScreenJobs tests this screen's title and adds no tests of its own.
 */
package com.fennorex.ajmalmatkhotbamsmoaa;


/** Audio93484's jobs, through the screen as the launcher opens it. */
public class Audio93484Test extends ScreenJobs {

    @Override
    protected int titleResId() {
        return R.string.Audio93484_activity_title;
    }
}
