/*
 * Builds its list from the activities declared in the app's own package, read through
 * PackageManager. It skips itself and shows each activity's label, and a tap starts the chosen
 * activity by its class name.
 */
package com.fennorex.ajmalmatkhotbamsmoaa;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/** The start: lists the app's screens by their titles and opens the one tapped. */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final List<ActivityInfo> screens = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        try {
            // screens and titles are filled in the same step, so a list position indexes both.
            for (ActivityInfo info : getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_ACTIVITIES).activities) {
                // Compared by fully qualified class name, the form in which ActivityInfo.name is
                // given.
                if (!info.name.equals(getClass().getName())) {
                    screens.add(info);
                    titles.add(getString(info.labelRes));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up the app's own package is not expected to fail, so the checked exception
            // is rethrown unchecked instead of being handled.
            throw new IllegalStateException(e);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent().setClassName(MainActivity.this, screens.get(position).name));
            }
        });
        setContentView(list);
    }
}
