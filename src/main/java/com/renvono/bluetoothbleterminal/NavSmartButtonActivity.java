/*
 * Applies the theme stored under "theme" in the "settings" preferences, then shows
 * activity_nav_smart_button with its toolbar as the action bar, an up arrow, and a floating button
 * that shows a long Snackbar. The theme is chosen before setContentView, so the layout is inflated
 * after it.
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

public class NavSmartButtonActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
        // If no theme was saved, the string resource array_theme_list_label_1 is used. A value
        // that is none of SYSTEM, DARK or LIGHT makes no applyTheme call.
        String theme = prefs.getString("theme", getString(R.string.array_theme_list_label_1));
        Configuration configuration = getResources().getConfiguration();
        int mode;
        switch (theme) {
            case "SYSTEM":
                // The night mask strips uiMode down to its night bits. UI_MODE_NIGHT_YES is the
                // only value treated as dark; NIGHT_NO and NIGHT_UNDEFINED both yield light.
                mode = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
                boolean sysDef = false;
                switch (mode) {
                    case Configuration.UI_MODE_NIGHT_YES:
                        sysDef = true;
                        break;
                }
                if (sysDef) {
                    // Uses the same value as the DARK case; the else branch uses the LIGHT value,
                    // 0.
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

        setContentView(R.layout.activity_nav_smart_button);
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

        // Valid only because setSupportActionBar above made the toolbar the action bar that
        // receives the up arrow.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
