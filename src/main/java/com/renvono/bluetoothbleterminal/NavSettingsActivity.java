/*
 * Applies the theme saved in the "settings" preferences, then shows activity_nav_settings with its
 * toolbar acting as the action bar, an up arrow, and a floating button that displays a long
 * Snackbar. Themes are chosen before setContentView, so the layout is inflated after the choice.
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

public class NavSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
        // A never-saved theme defaults to the string resource array_theme_list_label_1. Any value
        // outside SYSTEM, DARK and LIGHT triggers no theme call at all.
        String theme = prefs.getString("theme", getString(R.string.array_theme_list_label_1));
        Configuration configuration = getResources().getConfiguration();
        int mode;
        switch (theme) {
            case "SYSTEM":
                // Only the night bits of uiMode survive the mask. The nested switch treats
                // NIGHT_YES as dark, and NIGHT_NO or UNDEFINED as light.
                mode = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
                boolean sysDef = false;
                switch (mode) {
                    case Configuration.UI_MODE_NIGHT_YES:
                        sysDef = true;
                        break;
                }
                if (sysDef) {
                    // Passes 1 exactly as the DARK case does, while the else branch passes 0 as
                    // LIGHT does.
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

        setContentView(R.layout.activity_nav_settings);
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

        // Depends on the earlier setSupportActionBar call, which makes the toolbar the action bar
        // whose up arrow is enabled here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
