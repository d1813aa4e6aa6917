package com.fennorex.ajmalmatkhotbamsmoaa;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the screen's content through the setContentView() hook
 * and its toolbar; once the screen has built its views, it hands them the toolbar's colour. Up goes
 * to the first of the screen's parent classes when the parent is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Answers whether a screen's parent can be reached with Up. */
    public static class ActivityHelper {

        /** The style names the look the screen asks for; every look here shows Up alike. */
        public boolean canReachParent(Activity activity, String style) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            if (parents == null || parents.length == 0) {
                return false;
            }
            try {
                Class.forName(parents[0]);
                return true;
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Called once the screen's views exist, with the toolbar colour; -1 asks for the theme's title colour. */
    protected abstract void onToolbarSwatchReady(int statusBarColor, int titleColor);

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    /**
     * Registers a receiver for broadcasts that only this app sends. From API 33 it is not exported,
     * so other apps cannot reach it.
     */
    protected void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** The screen has inflated its own items; the base adds none of its own when addItems is false. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
