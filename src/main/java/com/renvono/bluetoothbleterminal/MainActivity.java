/*
 * Main screen. On creation it applies the saved light, dark or system theme, inflates the layout,
 * starts the Mobile Ads SDK and wires the toolbar to a navigation drawer. Drawer item selections
 * start other screens, open the log folder or open URIs from string resources, and always close
 * the drawer afterwards. The back key closes an open drawer before leaving, and storage permission
 * results show a toast when access was not granted.
 */
package com.renvono.bluetoothbleterminal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import app.storage.StorageUtils;

import com.renvono.bluetoothbleterminal.free.R;
import com.renvono.bluetoothbleterminal.theme.ThemeHelper;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private final String logTag = MainActivity.class.getSimpleName();
    private Toolbar toolbar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Get theme saved on SharedPreferences
        SharedPreferences settingsPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
        // The stored value is compared below with the literal strings SYSTEM, LIGHT and DARK. A
        // value matching none of them applies no theme here.
        String theme = settingsPreferences.getString("theme", getString(R.string.array_theme_list_label_1));

        //Switch to current config
        switch (theme) {
            case "SYSTEM":
                // Follows the device's current night-mode bits: only UI_MODE_NIGHT_YES selects 1,
                // while no, undefined or any other value selects 0, the same as LIGHT.
                android.content.res.Configuration systemConfig = getResources().getConfiguration();
                int currentSystemNightMode = (systemConfig.uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK);
                switch (currentSystemNightMode) {
                    case android.content.res.Configuration.UI_MODE_NIGHT_NO:
                    case android.content.res.Configuration.UI_MODE_NIGHT_UNDEFINED:
                    default:
                        ThemeHelper.applyTheme(this, 0);
                        break;
                    case android.content.res.Configuration.UI_MODE_NIGHT_YES:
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

        // The theme calls above run before setContentView, so they precede inflation of the
        // layout.
        setContentView(R.layout.activity_main);
        // Starts Mobile Ads SDK initialization; the activity goes on without waiting for it to
        // finish.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });


        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's navigation button to the drawer. syncState sets the icon
        // to match whether the drawer is currently open or closed.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        // Drawer item clicks come back to onNavigationItemSelected in this activity.
        navigationView.setNavigationItemSelectedListener(this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Consumes the settings item here; every other item goes to the superclass.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Each branch handles one drawer item. Unknown ids do nothing except close the drawer.
        if (id == R.id.nav_search) {

            startActivity(new Intent(this, NavSearchActivity.class));

        } else if (id == R.id.nav_settings) {

            startActivity(new Intent(this, NavSettingsActivity.class));

        } else if (id == R.id.nav_smart_button) {

            startActivity(new Intent(this, NavSmartButtonActivity.class));

        } else if (id == R.id.nav_open_logs_folder) {

            // Asks StorageUtils to show the BLE Terminal folder with the resource/folder type.
            StorageUtils.openFileInExplorer(this, "BLE Terminal", "resource/folder");

        } else if (id == R.id.nav_no_ads) {

            startActivity(new Intent(this, NavNoADSInfo.class));

        } else if (id == R.id.nav_ble_mbed) {

            // The link comes from a string resource. A failure to parse it or to start a viewer is
            // logged instead of propagating.
            try {
                Uri uri = Uri.parse(getString(R.string.drawer_link_ble_mbed));
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (Exception e) {
                Log.e(logTag, e.getMessage());
            }

        } else if (id == R.id.nav_ble_github) {

            try {
                // Same handling as above for a second link resource.
                Uri uri = Uri.parse(getString(R.string.drawer_link_ble_github));
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (Exception e) {
                Log.e(logTag, e.getMessage());
            }

        } else if (id == R.id.nav_privacy) {

            try {
                // The privacy text resource is parsed as a URI and opened the same way.
                Uri uri = Uri.parse(getString(R.string.privacy_free_text_info));
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (Exception e) {
                Log.e(logTag, e.getMessage());
            }

        } else if (id == R.id.nav_info) {

            startActivity(new Intent(this, NavInfoActivity.class));

        }

        // Runs for every item, including unknown ones, and returns true so the item is shown as
        // selected.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

            case 2296:
                // All-files access exists only on Android 11 (API 30) and later, so older versions
                // show no message for this request code.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { //Android 11+
                    if (!Environment.isExternalStorageManager()) {
                        Toast.makeText(this, "Allow permission for storage access!", Toast.LENGTH_SHORT).show();
                    }
                }
                break;

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 110:
                // Only the first result is checked. An empty array, as for a cancelled request,
                // shows no toast.
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Allow permission for storage access!", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back closes an open drawer first; only when the drawer is closed does it leave the
        // activity through the default handling.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

}
