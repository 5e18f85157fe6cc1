/*
 * Info screen that applies the stored theme before showing its layout, then puts its toolbar in
 * the action bar with the up arrow enabled. The theme choice comes from the settings preferences
 * under the theme key, shared with the other screens, so all of them follow one stored choice.
 */
package com.renvono.bluetoothbleterminal;

import android.content.Context;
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

public class NavInfoActivity extends AppCompatActivity  {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Get theme saved on SharedPreferences
        SharedPreferences settingsPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Falls back to a string resource when nothing is stored. Any value outside SYSTEM, LIGHT
        // and DARK leaves the theme untouched.
        String theme = settingsPreferences.getString("theme", getString(R.string.array_theme_list_label_1));

        //Switch to current config
        switch (theme) {
            case "SYSTEM":
                Configuration systemConfig = getResources().getConfiguration();
                // Night mode YES picks 1; NO, UNDEFINED and anything else pick 0.
                int currentSystemNightMode = (systemConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK);
                switch (currentSystemNightMode) {
                    case Configuration.UI_MODE_NIGHT_NO:
                    case Configuration.UI_MODE_NIGHT_UNDEFINED:
                    default:
                        ThemeHelper.applyTheme(this, 0);
                        break;
                    case Configuration.UI_MODE_NIGHT_YES:
                        ThemeHelper.applyTheme(this, 1);
                        break;
                }
                break;
            case "LIGHT":
                ThemeHelper.applyTheme(this, 0);
                break;
            case "DARK":
                ThemeHelper.applyTheme(this, 1);
                break;
        }

        // The theme calls run first, before this layout inflates.
        setContentView(R.layout.activity_nav_info);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Installs the toolbar as the action bar, which the up arrow below depends on.
        setSupportActionBar(toolbar);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });


        // Shows the up arrow on the action bar installed from the toolbar above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

}
