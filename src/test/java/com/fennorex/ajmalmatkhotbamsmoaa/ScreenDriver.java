/*
 * Drives one screen of the app under Robolectric the way a user reaches it. The constructor builds
 * the launcher, finds the list row whose item equals the screen's title, clicks it, and builds the
 * activity from the intent the launcher started. Every action that can start work (a row tap, a
 * button tap, a context entry or an options item) is followed by host.run(), so the test reads the
 * state that follows. The track list is measured and laid out at 480x800 before each read, so row
 * indexes count only the rows that fit in that size.
 */
package com.fennorex.ajmalmatkhotbamsmoaa;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Opens a screen from the launcher as a user would, and works its controls and menus. */
final class ScreenDriver {
    final Host host = new Host();
    final MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
    final ActivityController<? extends AndromoActivity> controller;
    final AndromoActivity screen;

    /** Taps the launcher entry with the screen's title and opens what it starts. */
    ScreenDriver(int titleResId) throws Exception {
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        String title = launcher.getString(titleResId);
        int position = 0;
        // Items are compared with equals, so the adapter's items must be the title strings
        // themselves; position stops at the first row that matches.
        while (!title.equals(list.getAdapter().getItem(position))) {
            position++;
        }
        // No view is passed; the position doubles as the row id.
        list.performItemClick(null, position, position);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // asSubclass makes a started activity that is no AndromoActivity fail here with
        // ClassCastException instead of later.
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(AndromoActivity.class), intent).setup();
        screen = controller.get();
        host.run();
    }

    RecyclerView list() {
        return list(screen);
    }

    /** The screen's track list, laid out. */
    static RecyclerView list(android.app.Activity screen) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Without an exact measure and layout the RecyclerView has no child views, and getChildAt
        // would return null.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    String rowTitle(int index) {
        return ((TextView) list().getChildAt(index).findViewById(R.id.row_title)).getText().toString();
    }

    void tapRow(int index) throws Exception {
        list().getChildAt(index).performClick();
        host.run();
    }

    void tap(int viewId) throws Exception {
        screen.findViewById(viewId).performClick();
        host.run();
    }

    String text(int viewId) {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }

    boolean shown(int viewId) {
        return screen.findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    /** Long-presses a row and picks the context menu entry with the given title. */
    void contextItem(int index, int titleResId) throws Exception {
        // The builder is filled by the row's own context-menu creation, so the entries are the
        // ones a long press would show.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().getChildAt(index).createContextMenu(menu);
        String title = screen.getString(titleResId);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // contentEquals is used because a menu title is a CharSequence and need not be a
            // String.
            if (title.contentEquals(item.getTitle())) {
                screen.onContextItemSelected(item);
                host.run();
                return;
            }
        }
        // A missing entry fails the test instead of silently doing nothing.
        throw new AssertionError("no context menu entry " + title);
    }

    void option(int itemId) throws Exception {
        shadowOf(screen).clickMenuItem(itemId);
        host.run();
    }
}
