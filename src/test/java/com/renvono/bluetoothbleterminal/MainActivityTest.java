/*
 * Launches MainActivity and checks what the user sees first. The theme stored in the "settings"
 * preferences must set ThemeHelper's mode and the resolved isLightTheme attribute. The toolbar,
 * the nine-item drawer and the terminal fragment must be present. Each drawer item must start what
 * it should. launch() stores the theme before the activity is built, because the activity picks it
 * up while being created, then idles the main looper. Drawer items fall into screens, checked by
 * class; links, checked by a URI from a string resource; and the logs folder, which only shows a
 * toast when no explorer is installed.
 */
package com.renvono.bluetoothbleterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.renvono.bluetoothbleterminal.Fraqment.MainFragment;
import com.renvono.bluetoothbleterminal.free.R;
import com.renvono.bluetoothbleterminal.theme.ThemeHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static MainActivity launch(String theme) {
        // commit() finishes the write before the activity is built and reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit().putString("theme", theme).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs startup work the activity posted, so the views and fragment are in place for
        // the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void launchAppliesStoredThemeAndShowsToolbarDrawerAndTerminal() {
        // DARK first, so LIGHT has to set the mode back to 0.
        for (String theme : new String[]{"DARK", "LIGHT"}) {
            boolean light = theme.equals("LIGHT");
            MainActivity activity = launch(theme);
            assertEquals(light ? 0 : 1, ThemeHelper.getThemeMode());
            TypedValue isLight = new TypedValue();
            // With resolveRefs true, the boolean lands in data, where non-zero means light. The
            // theme name serves as the assertion message.
            activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.isLightTheme, isLight, true);
            assertEquals(theme, light, isLight.data != 0);

            assertTrue(activity.findViewById(R.id.toolbar) instanceof Toolbar);
            assertNotNull(activity.getSupportActionBar());
            assertTrue(activity.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
            Menu drawerMenu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
            // The count matches the nine ids checked below, so the drawer holds no other item.
            assertEquals(9, drawerMenu.size());
            for (int id : new int[]{R.id.nav_search, R.id.nav_settings, R.id.nav_smart_button,
                    R.id.nav_open_logs_folder, R.id.nav_no_ads, R.id.nav_ble_mbed,
                    R.id.nav_ble_github, R.id.nav_privacy, R.id.nav_info}) {
                assertNotNull(drawerMenu.findItem(id));
            }
            assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment)
                    instanceof MainFragment);
            assertNotNull(activity.findViewById(R.id.buttonConnect));
            assertNotNull(activity.findViewById(R.id.textViewBlueReceiveData));
            assertNotNull(activity.findViewById(R.id.editTextBlueSend));
        }
    }

    @Test
    public void drawerItemsOpenTheirScreensAndLinksAndCloseTheDrawer() {
        MainActivity activity = launch("LIGHT");
        Map<Integer, Class<?>> screens = new HashMap<>();
        screens.put(R.id.nav_search, NavSearchActivity.class);
        screens.put(R.id.nav_settings, NavSettingsActivity.class);
        screens.put(R.id.nav_smart_button, NavSmartButtonActivity.class);
        screens.put(R.id.nav_no_ads, NavNoADSInfo.class);
        screens.put(R.id.nav_info, NavInfoActivity.class);
        Map<Integer, Integer> links = new HashMap<>();
        links.put(R.id.nav_ble_mbed, R.string.drawer_link_ble_mbed);
        links.put(R.id.nav_ble_github, R.string.drawer_link_ble_github);
        links.put(R.id.nav_privacy, R.string.privacy_free_text_info);

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            int id = item.getItemId();
            // The drawer is opened without animation before each item, so the closing check at the
            // end means something for every item.
            drawer.openDrawer(Gravity.START, false);
            // Toasts are cleared so that the latest-toast check sees only one raised by this item.
            ShadowToast.reset();

            assertTrue(activity.onNavigationItemSelected(item));
            // The drawer slides shut; nothing draws frames here, so run one after the slide time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idle();

            // This is null when the item started nothing, as for the logs folder.
            Intent started = shadowOf(activity).getNextStartedActivity();
            // The item title serves as the assertion message, so a failure names the item.
            String name = item.getTitle().toString();
            if (screens.containsKey(id)) {
                assertEquals(name, screens.get(id).getName(), started.getComponent().getClassName());
            } else if (links.containsKey(id)) {
                assertEquals(name, Intent.ACTION_VIEW, started.getAction());
                assertEquals(name, Uri.parse(activity.getString(links.get(id))), started.getData());
            } else {
                // Open logs folder: no file explorer is installed here.
                assertEquals(R.id.nav_open_logs_folder, id);
                assertNull(started);
                assertEquals("Explorer File App not Found", ShadowToast.getTextOfLatestToast());
            }
            assertFalse(name, drawer.isDrawerOpen(Gravity.START));
        }
    }

    @Test
    public void settingsOptionIsConsumed() {
        MainActivity activity = launch("LIGHT");
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.action_settings));
        // performIdentifierAction returns whether the item's action was handled, so true shows the
        // activity consumes action_settings.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0));
    }
}
