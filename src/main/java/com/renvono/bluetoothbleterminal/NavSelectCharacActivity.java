/*
 * Applies the theme picked in the "settings" preferences, then inflates
 * activity_nav_select_charac, installs its toolbar as the action bar with an up arrow, and wires a
 * floating button that shows a long Snackbar. Theme selection runs before setContentView, so the
 * views are inflated afterwards.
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

public class NavSelectCharacActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
        // Falls back to the string resource array_theme_list_label_1 when the preference has never
        // been written. That fallback is matched against the same case labels as a stored value.
        String theme = prefs.getString("theme", getString(R.string.array_theme_list_label_1));
        Configuration configuration = getResources().getConfiguration();
        int mode;
        // An unrecognised stored theme matches none of the cases, so no applyTheme call is made.
        switch (theme) {
            case "SYSTEM":
                // uiMode is masked down to its night bits. Only UI_MODE_NIGHT_YES sets sysDef, so
                // both a day configuration and an undefined one choose the light value.
                mode = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
                boolean sysDef = false;
                switch (mode) {
                    case Configuration.UI_MODE_NIGHT_YES:
                        sysDef = true;
                        break;
                }
                if (sysDef) {
                    // The SYSTEM branch reuses the values of the explicit choices: 1 as in DARK, 0
                    // as in LIGHT.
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


        setContentView(R.layout.activity_nav_select_charac);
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

        // The toolbar must already be the support action bar, through setSupportActionBar above,
        // before the up arrow can be enabled on it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
