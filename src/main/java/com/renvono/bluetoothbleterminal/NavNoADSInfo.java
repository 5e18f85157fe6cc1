/*
 * Applies the theme chosen in the "settings" preferences, then shows the activity_nav_no_ads_info
 * layout. That layout has a toolbar used as the action bar with an up arrow, and a floating button
 * that shows a Snackbar. The theme is applied before setContentView, so the layout is inflated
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

public class NavNoADSInfo extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
        // When no theme has been saved, the string resource array_theme_list_label_1 is the
        // default. It only takes effect if it equals one of the case labels below.
        String theme = prefs.getString("theme", getString(R.string.array_theme_list_label_1));
        Configuration configuration = getResources().getConfiguration();
        int mode;
        switch (theme) {
            case "SYSTEM":
                // Masking uiMode keeps only the night bits. Only UI_MODE_NIGHT_YES counts as
                // night, so NIGHT_NO and NIGHT_UNDEFINED both take the light path.
                mode = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
                boolean sysDef = false;
                switch (mode) {
                    case Configuration.UI_MODE_NIGHT_YES:
                        sysDef = true;
                        break;
                }
                if (sysDef) {
                    // SYSTEM in night mode passes the same value as DARK, and otherwise the same
                    // value as LIGHT.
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

        setContentView(R.layout.activity_nav_no_ads_info);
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

        // Relies on setSupportActionBar having run above, which installs the toolbar as the action
        // bar that this call enables the up arrow on.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
