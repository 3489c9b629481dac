/*
 * Builds a list of titles from the home_screen_classes string array, using each activity's
 * manifest label or, when the lookup fails, the raw class name, and starts the tapped activity by
 * class name.
 */
package com.E.L.I.lab.dev3939.andapps071;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: lists the audio screens by their titles and opens the chosen one.
 */
public class HomeActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

    private String[] screenClasses;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept as a field because onItemClick maps a list position back into this array; titles
        // are added in the same order, so indexes line up.
        screenClasses = getResources().getStringArray(R.array.home_screen_classes);
        List<CharSequence> titles = new ArrayList<CharSequence>();
        PackageManager pm = getPackageManager();
        for (String name : screenClasses) {
            try {
                titles.add(pm.getActivityInfo(new ComponentName(this, name), 0).loadLabel(pm));
            } catch (PackageManager.NameNotFoundException e) {
                // A class PackageManager cannot find still gets a row, titled by its raw name.
                titles.add(name);
            }
        }
        ListView list = (ListView) findViewById(R.id.home_list);
        list.setAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.home);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(new Intent().setClassName(this, screenClasses[position]));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Home";
    }
}
