/*
 * Applies the stored theme choice from the "settings" preferences, then shows the
 * activity_nav_search layout with its toolbar set as the action bar, an up arrow, and a floating
 * button that pops up a long Snackbar. The theme call comes before setContentView so that it
 * happens before the views are inflated.
 */
package com.renvono.bluetoothbleterminal;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.renvono.bluetoothbleterminal.free.R;
import com.renvono.bluetoothbleterminal.theme.ThemeHelper;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

public class NavSearchActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
        // The default for an unsaved theme is the string resource array_theme_list_label_1. A
        // stored or default value matching none of SYSTEM, DARK or LIGHT leaves the theme
        // untouched.
        String theme = prefs.getString("theme", getString(R.string.array_theme_list_label_1));
        Configuration configuration = getResources().getConfiguration();
        int mode;
        switch (theme) {
            case "SYSTEM":
                // The AND with UI_MODE_NIGHT_MASK isolates the night-mode bits of the current
                // configuration. Only the NIGHT_YES value selects the dark path; every other
                // value, including undefined, falls to light.
                mode = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
                boolean sysDef = false;
                switch (mode) {
                    case Configuration.UI_MODE_NIGHT_YES:
                        sysDef = true;
                        break;
                }
                if (sysDef) {
                    // The value 1 is the one DARK uses, and 0 the one LIGHT uses.
                    ThemeHelper.applyTheme(this, 1);
                } else {
                    ThemeHelper.applyTheme(this, 0);
                }
                break;
            case "DARK":
                ThemeHelper.applyTheme(this, 1);
                break;
            case "LIGHT":
                ThemeHelper.applyTheme(this, 0);
                break;
        }

        setContentView(R.layout.activity_nav_search);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        // Must follow setSupportActionBar, because the action bar it reads is the toolbar
        // installed there.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
