/*
 * Runs each navigation screen under Robolectric, built from an Intent and taken through setup,
 * then drives its views and checks what ends up in SharedPreferences or in the Intents the screen
 * starts. Tests seed the named preference files (settings, sb_settings, characteristic, bledevice)
 * before opening a screen, so loaded values can be told apart from defaults. The helpers prefs,
 * open, selected and textColor are shared by the tests, and open sets the Intent's target class so
 * callers pass only extras. Timed work such as the device scan is advanced by idling the main
 * looper for set durations instead of waiting.
 */
package com.renvono.bluetoothbleterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.renvono.bluetoothbleterminal.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** The nav screens, each started by an Intent as the host starts it. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Robolectric gives each test its own application environment, so a preference file starts
     * empty unless the test writes it first.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Uses the same file names the screens read and write, so seeded values reach the screen and
     * saved values can be read back here.
     */
    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * setClass fills in the component on the caller's Intent, so any extras the test put on it
     * travel along; setup() takes the activity through create, start and resume so its views are
     * ready on return.
     */
    private <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent.setClass(app, type)).setup();
    }

    /**
     * Compares by the item's string form, so a stored preference value only shows up if it matches
     * one entry of the spinner's list.
     */
    private static String selected(Activity a, int spinnerId) {
        return ((Spinner) a.findViewById(spinnerId)).getSelectedItem().toString();
    }

    /**
     * Colour as an ARGB int, compared with the resource colour the preview is expected to take.
     */
    private static int textColor(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getCurrentTextColor();
    }

    // ---- Settings ----------------------------------------------------------------------------

    @Test
    public void settingsLoadsStoredValuesAndSavesThemOnPauseWithTheMacNormalised() {
        // One value for every control the screen loads; commit writes synchronously, so the
        // activity opened next already sees them.
        prefs("settings").edit().putString("date", "HH:mm:ss").putString("protocol", "PACKET")
                .putString("tx_break", "CR+LF").putString("rx_break_new", "LF")
                .putString("theme", "LIGHT").putString("tx_color", "GREEN").putString("rx_color", "ORANGE")
                .putString("display_mode", "HEX").putString("ble_mac", "11:22:33:44:55:66")
                .putBoolean("ble_mac_en", true).putBoolean("debug", false).putBoolean("showchar", true)
                .putBoolean("service", false).putBoolean("ble_auto_scroll_en", false).commit();
        ActivityController<NavSettingsActivity> c = open(NavSettingsActivity.class, new Intent());
        NavSettingsActivity a = c.get();
        // Runs anything the screen posted to the main thread during start-up before the views are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("HH:mm:ss", selected(a, R.id.spinnerFormatoData));
        assertEquals("PACKET", selected(a, R.id.spinnerProtocol));
        assertEquals("CR+LF", selected(a, R.id.spinnerSerialTxEL));
        assertEquals("LF", selected(a, R.id.spinnerSerialRxEL));
        assertEquals("LIGHT", selected(a, R.id.spinnerTheme));
        assertEquals("GREEN", selected(a, R.id.spinnerSerialTxColor));
        assertEquals("ORANGE", selected(a, R.id.spinnerSerialRxColor));
        assertEquals("HEX", selected(a, R.id.spinnerDisplayMode));
        assertEquals("11:22:33:44:55:66", ((EditText) a.findViewById(R.id.editTextMAC)).getText().toString());
        assertTrue(((CheckBox) a.findViewById(R.id.checkBoxBleMac)).isChecked());
        assertFalse(((CheckBox) a.findViewById(R.id.checkBoxDebug)).isChecked());
        assertTrue(((CheckBox) a.findViewById(R.id.checkBoxShowChar)).isChecked());
        assertFalse(((CheckBox) a.findViewById(R.id.checkBoxService)).isChecked());
        assertFalse(((CheckBox) a.findViewById(R.id.checkBoxAutoScroll)).isChecked());
        // The previews take the selected colours.
        assertEquals(a.getResources().getColor(R.color.colorGreen), textColor(a, R.id.textViewTxColorExample));
        assertEquals(a.getResources().getColor(R.color.colorOrange), textColor(a, R.id.textViewRxColorExample));

        // Clearing the file before the pause means every value read afterwards must have been
        // written by the pause itself, not left over from seeding.
        prefs("settings").edit().clear().commit();
        ((EditText) a.findViewById(R.id.editTextMAC)).setText("aabbccddeeff");
        // Pausing triggers the save; twelve lower-case hex digits with no colons are expected back
        // upper-cased in colon-separated pairs, so aabbccddeeff becomes AA:BB:CC:DD:EE:FF.
        c.pause();

        SharedPreferences p = prefs("settings");
        assertEquals("AA:BB:CC:DD:EE:FF", p.getString("ble_mac", null));
        assertTrue(p.getBoolean("ble_mac_en", false));
        assertEquals("HH:mm:ss", p.getString("date", null));
        assertEquals("PACKET", p.getString("protocol", null));
        assertEquals("CR+LF", p.getString("tx_break", null));
        assertEquals("LF", p.getString("rx_break_new", null));
        assertEquals("LIGHT", p.getString("theme", null));
        assertEquals("GREEN", p.getString("tx_color", null));
        assertEquals("ORANGE", p.getString("rx_color", null));
        assertEquals("HEX", p.getString("display_mode", null));
        assertFalse(p.getBoolean("debug", true));
        assertTrue(p.getBoolean("showchar", false));
        assertFalse(p.getBoolean("service", true));
        assertFalse(p.getBoolean("ble_auto_scroll_en", true));
    }

    @Test
    public void settingsShortMacIsDroppedAndTurnsTheMacOptionOff() {
        prefs("settings").edit().putString("ble_mac", "11:22:33:44:55:66").putBoolean("ble_mac_en", true).commit();
        ActivityController<NavSettingsActivity> c = open(NavSettingsActivity.class, new Intent());
        ((EditText) c.get().findViewById(R.id.editTextMAC)).setText("aabbcc");
        // A six-digit MAC cannot form a full address: the stored MAC becomes the empty string and
        // ble_mac_en is turned off, even though both were stored set.
        c.pause();

        assertEquals("", prefs("settings").getString("ble_mac", null));
        assertFalse(prefs("settings").getBoolean("ble_mac_en", true));
    }

    // ---- Smart buttons -----------------------------------------------------------------------

    @Test
    public void smartButtonSlot2SavesTextAndTypeAndLoadsThemBack() {
        NavSmartButtonActivity a = open(NavSmartButtonActivity.class, new Intent()).get();
        EditText text = a.findViewById(R.id.editTextSmartSend);
        // Slot 2 is chosen before typing, so the text and HEX type are saved under the slot-2 keys
        // sb_text_2 and sb_type_2.
        a.findViewById(R.id.radioButtonSB2).performClick();
        text.setText("48,0x65");
        a.findViewById(R.id.radioButtonHEX).performClick();
        a.findViewById(R.id.buttonSave).performClick();

        assertEquals("48,0x65", prefs("sb_settings").getString("sb_text_2", null));
        assertEquals("HEX", prefs("sb_settings").getString("sb_type_2", null));

        // Slot 1 has nothing stored, so switching to it empties the field; switching back reloads
        // slot 2's text and re-checks its HEX radio button.
        a.findViewById(R.id.radioButtonSB1).performClick();
        assertEquals("", text.getText().toString());
        a.findViewById(R.id.radioButtonSB2).performClick();
        assertEquals("48,0x65", text.getText().toString());
        assertTrue(((RadioButton) a.findViewById(R.id.radioButtonHEX)).isChecked());
    }

    @Test
    public void smartButtonScreenKeepsAStoredHexSlot1OnAnUntouchedSave() {
        // Slot 1 is the slot saved when nothing is clicked, and a save without touching the
        // controls must keep the stored HEX type.
        prefs("sb_settings").edit().putString("sb_text_1", "0d,0a").putString("sb_type_1", "HEX").commit();
        NavSmartButtonActivity a = open(NavSmartButtonActivity.class, new Intent()).get();
        a.findViewById(R.id.buttonSave).performClick();
        assertEquals("HEX", prefs("sb_settings").getString("sb_type_1", null));
    }

    @Test
    public void smartButtonLowerLayoutStaysHiddenWhileTheKeyboardShrinksTheScreen() {
        // A keyboard is imitated by laying the fragment's root out again at a smaller height:
        // first 1800 px tall, then 1000 px.
        NavSmartButtonActivity a = open(NavSmartButtonActivity.class, new Intent()).get();
        View root = a.getSupportFragmentManager().findFragmentById(R.id.fragment).getView();
        View lower = a.findViewById(R.id.linearLayoutHideForKey);
        layout(root, 1800);
        layout(root, 1000);
        assertEquals(View.GONE, lower.getVisibility());
        // hiding asks for one more pass at the same bounds
        lower.requestLayout();
        // A repeated pass at the same 1000 px bounds must not bring the lower layout back.
        layout(root, 1000);
        assertEquals(View.GONE, lower.getVisibility());
        // Back at the full 1800 px height the lower layout shows again.
        layout(root, 1800);
        assertEquals(View.VISIBLE, lower.getVisibility());
    }

    /**
     * Measures with EXACTLY specs at a fixed 480 px width and then lays out at the same bounds;
     * measure must come first, or layout would use the views' old measured sizes.
     */
    private static void layout(View root, int height) {
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, height);
    }

    // ---- Info, no-ads, app list --------------------------------------------------------------

    @Test
    public void infoShowsTheVersionAndTheMailButtonStartsAChooser() {
        NavInfoActivity a = open(NavInfoActivity.class, new Intent()).get();
        assertEquals("App Version: 1.5.0", ((TextView) a.findViewById(R.id.textViewAppVersion)).getText().toString());

        // The mail button is expected to wrap an ACTION_SEND Intent in a chooser; the inner Intent
        // is read back from EXTRA_INTENT.
        a.findViewById(R.id.buttonInfoOpenMail).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        Intent mail = started.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
    }

    @Test
    public void noAdsLinkButtonStartsAViewIntent() {
        NavNoADSInfo a = open(NavNoADSInfo.class, new Intent()).get();
        a.findViewById(R.id.imageButtonLink).performClick();

        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The link comes from a string resource, parsed the same way here so both Uris compare
        // equal.
        assertEquals(Uri.parse(a.getString(R.string.link_google_play_paid_version)), started.getData());
    }

    @Test
    public void appListOpensWithItsLayout() {
        // Only checks that the fragment's layout was inflated and is on screen.
        NavListAppActivity a = open(NavListAppActivity.class, new Intent()).get();
        View fragment = a.getSupportFragmentManager().findFragmentById(R.id.fragment).getView();
        assertNotNull(fragment);
        assertTrue(fragment.isShown());
    }

    // ---- Select characteristic ---------------------------------------------------------------

    @Test
    public void selectCharacteristicFillsSpinnersFromTheListingAndSavesTheChoice() {
        String svc = "0000ffe0-0000-1000-8000-00805f9b34fb";
        String rd = "0000ffe1-0000-1000-8000-00805f9b34fb";
        String wr = "0000ffe2-0000-1000-8000-00805f9b34fb";
        String rw = "0000ffe3-0000-1000-8000-00805f9b34fb";
        // The listing is the text the screen parses: one SERVICE line, then a CHARACTERISTIC line
        // followed by its PROPERTIES line for each characteristic.
        ArrayList<String> listing = new ArrayList<>(Arrays.asList(
                "SERVICE: " + svc + " TYPE: PRIMARY",
                "CHARACTERISTIC: " + rd, "PROPERTIES: READ NOTIFY",
                "CHARACTERISTIC: " + wr, "PROPERTIES: WRITE",
                "CHARACTERISTIC: " + rw, "PROPERTIES: READ WRITE"));
        // The listing is passed under the extra key listChar; the service spinner is filled from
        // it on open, one entry for the single SERVICE line.
        NavSelectCharacActivity a = open(NavSelectCharacActivity.class,
                new Intent().putStringArrayListExtra("listChar", listing)).get();
        Spinner service = a.findViewById(R.id.spinnerService);
        Spinner read = a.findViewById(R.id.spinnerCharRead);
        Spinner write = a.findViewById(R.id.spinnerCharWrite);
        assertEquals(1, service.getCount());
        assertEquals(svc, service.getItemAtPosition(0));

        // Select fills both spinners for the chosen service: NONE first, then characteristics in
        // listing order whose properties include READ (read spinner) or WRITE (write spinner), so
        // rd and rw are readable, wr and rw writable, three entries each.
        a.findViewById(R.id.buttonSelect).performClick();
        assertEquals(Arrays.asList("NONE", rd, rw),
                Arrays.asList(read.getItemAtPosition(0), read.getItemAtPosition(1), read.getItemAtPosition(2)));
        assertEquals(3, read.getCount());
        assertEquals(Arrays.asList("NONE", wr, rw),
                Arrays.asList(write.getItemAtPosition(0), write.getItemAtPosition(1), write.getItemAtPosition(2)));
        assertEquals(3, write.getCount());

        // Position 1 is the first real characteristic after NONE, so read picks rd and write picks
        // wr.
        read.setSelection(1);
        write.setSelection(1);
        // Saving stores the service and both picks in the characteristic file and starts an Intent
        // carrying RECONNECT as EXTRA_TEXT.
        a.findViewById(R.id.buttonSaveChar).performClick();
        SharedPreferences p = prefs("characteristic");
        assertEquals(svc, p.getString("service", null));
        assertEquals(rd, p.getString("read_char", null));
        assertEquals(wr, p.getString("write_char", null));
        assertEquals("RECONNECT", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    // ---- Search ------------------------------------------------------------------------------

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    @Test
    public void searchScansFiveSecondsListsDevicesAndATapStoresTheDevice() {
        // Fine location is granted, so the warning row stays hidden; the characteristic values are
        // seeded so the test can see them reset when a device is tapped.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        prefs("characteristic").edit().putString("service", "s").putString("read_char", "r")
                .putString("write_char", "w").putBoolean("en_mldp", true).commit();
        NavSearchActivity a = open(NavSearchActivity.class, new Intent()).get();
        assertEquals(View.GONE, a.findViewById(R.id.llLocationWarning).getVisibility());
        ListView list = a.findViewById(R.id.listviewBLEfound);

        // Starting the search registers one LE scan callback on the shadow adapter, which the test
        // then feeds results directly.
        a.findViewById(R.id.buttonSearchBLE).performClick();
        ShadowBluetoothAdapter radio = shadowOf(adapter());
        BluetoothDevice named = adapter().getRemoteDevice("11:22:33:44:55:66");
        shadowOf(named).setName("HM-10");
        BluetoothDevice unnamed = adapter().getRemoteDevice("AA:BB:CC:DD:EE:FF");
        BluetoothAdapter.LeScanCallback callback = radio.getSingleLeScanCallback();
        // The named device is reported twice but must be listed only once.
        callback.onLeScan(named, -50, new byte[0]);
        callback.onLeScan(unnamed, -60, new byte[0]);
        callback.onLeScan(named, -50, new byte[0]);
        // At 4 s the scan is still running and the list is still empty, so results are shown only
        // when the scan ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(0, list.getCount());
        // One more second reaches 5 s: the callback is unregistered and the two distinct devices
        // are listed in the order first reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(radio.getLeScanCallbacks().isEmpty());
        assertEquals(2, list.getCount());
        assertEquals("Name: HM-10\nMac: 11:22:33:44:55:66", list.getItemAtPosition(0).toString());
        assertEquals("Name: Unknown\nMac: AA:BB:CC:DD:EE:FF", list.getItemAtPosition(1).toString());

        // Tapping the unnamed device stores its MAC and the name Unknown in bledevice, blanks the
        // stored service and characteristics, and turns en_mldp off.
        list.performItemClick(null, 1, 1);
        assertEquals("AA:BB:CC:DD:EE:FF", prefs("bledevice").getString("ble_mac", null));
        assertEquals("Unknown", prefs("bledevice").getString("ble_name", null));
        SharedPreferences ch = prefs("characteristic");
        assertEquals("", ch.getString("service", null));
        assertEquals("", ch.getString("read_char", null));
        assertEquals("", ch.getString("write_char", null));
        assertFalse(ch.getBoolean("en_mldp", true));

        // A second scan lists only its own devices.
        a.findViewById(R.id.buttonSearchBLE).performClick();
        radio.getSingleLeScanCallback().onLeScan(named, -50, new byte[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Only the device from the second scan is listed, so the list is emptied when a new scan
        // starts.
        assertEquals(1, list.getCount());
    }

    @Test
    public void searchWithoutLocationPermissionShowsTheWarning() {
        // With fine location denied, the warning row is shown as soon as the screen opens.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        NavSearchActivity a = open(NavSearchActivity.class, new Intent()).get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.llLocationWarning).getVisibility());
    }

    @Test
    public void searchWithoutBluetoothAdapterSaysSo() {
        // The shadow reports no Bluetooth support, so the screen has no adapter and its status
        // shows the txt7 string.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        NavSearchActivity a = open(NavSearchActivity.class, new Intent()).get();
        assertEquals(a.getString(R.string.txt7_activity_search_blenav),
                ((TextView) a.findViewById(R.id.textViewSearchStatus)).getText().toString());
    }
}
