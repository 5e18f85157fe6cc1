/*
 * Runs MainActivity with Robolectric's Bluetooth shadows playing the radio and a peripheral, and
 * with a real BluetoothBLEService behind bindService. The tests cover connecting, characteristic
 * choice, logging to a file, passkey bonding, keeping the link across screens, adapter on/off and
 * the foreground notification. connect() answers the n-th GATT client with a UART service holding
 * write, notify and read characteristics, then reports the link up. notify() pushes bytes as a TX
 * notification. Every helper idles the main looper after acting, so broadcasts and posted UI
 * updates land before assertions. Launched screens are collected so @After can destroy those still
 * alive.
 */
package com.renvono.bluetoothbleterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.renvono.bluetoothbleterminal.Service.BluetoothBLEService;
import com.renvono.bluetoothbleterminal.free.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.ble.serial.BleUuids;
import app.ble.serial.GattEntry;

/** The main screen's link jobs, with Robolectric's Bluetooth shadows as radio and peripheral. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenLinkTest {

    static final String MAC = "AA:BB:CC:DD:EE:01";
    static final UUID RX = BleUuids.NORDIC_UART_RX, TX = BleUuids.NORDIC_UART_TX;
    /**
     * This read-only characteristic is added beside RX and TX in connect(), so the characteristic
     * screen has a READ row to pick.
     */
    static final UUID READ = UUID.fromString("6e400004-b5a3-f393-e0a9-e50e24dcca9e");

    Application app;
    BluetoothAdapter adapter;
    BluetoothDevice device;
    BluetoothBLEService service;
    final List<ActivityController<MainActivity>> mainScreens = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The stored address is the device the screen connects to; getRemoteDevice(MAC) below
        // gives the same device, whose shadow records each GATT client the app opens.
        app.getSharedPreferences("bledevice", Context.MODE_PRIVATE).edit()
                .putString("ble_mac", MAC).putString("ble_name", "HM-10").commit();
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // The adapter starts enabled so Connect is usable; the on/off test turns it off again
        // before launching.
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(MAC);
        // The host: the service runs, and binding to it hands out its binder.
        service = Robolectric.buildService(BluetoothBLEService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothBLEService.class), service.onBind(null));
    }

    /** LocalBroadcastManager outlives a test: main screens left open would hear the next test's link. */
    @After
    public void closeMainScreens() {
        for (ActivityController<MainActivity> screen : mainScreens) {
            // Screens a test has already destroyed are skipped.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
    }

    @Test
    public void charButtonOpensCharacteristicScreenWhoseSaveAndLeaveReconnectWithTheChoice() {
        ActivityController<MainActivity> main = launch(new Intent(app, MainActivity.class));
        // n is 0 for the first GATT client this screen opens.
        connect(main.get(), 0);

        click(main.get(), R.id.buttonChar);
        // Pressing the characteristic button starts the characteristic screen with the discovered
        // entries in "listChar", and the link drops, as the status below shows.
        Intent charIntent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(NavCharacteristicActivity.class.getName(), charIntent.getComponent().getClassName());
        assertEquals("Disconnected", text(main.get(), R.id.textViewStatusBlue));
        List<String> rows = new ArrayList<>();
        for (GattEntry e : charIntent.<GattEntry>getParcelableArrayListExtra("listChar")) {
            // Each entry is reduced to type, service, characteristic and properties. Service rows
            // have an empty characteristic and empty properties, hence the two trailing spaces in
            // the first expected row.
            rows.add(e.entryType + " " + e.serviceUuid + " " + e.charUuid + " " + e.properties);
        }
        String svc = BleUuids.NORDIC_UART_SERVICE.toString();
        assertEquals(List.of("SERVICE " + svc + "  ", "CHARACTERISTIC " + svc + " " + RX + " WRITE_NO_RESPONSE WRITE",
                "CHARACTERISTIC " + svc + " " + TX + " NOTIFY", "CHARACTERISTIC " + svc + " " + READ + " READ"), rows);

        ActivityController<NavCharacteristicActivity> chars =
                Robolectric.buildActivity(NavCharacteristicActivity.class, charIntent).setup();
        ArrayAdapter<?> list = (ArrayAdapter<?>) ((ListView) chars.get().findViewById(R.id.listViewCharac)).getAdapter();
        // Rows 3 and 1 are READ and RX, in the order of the expected list above.
        list.getView(3, null, null).findViewById(R.id.checkBoxRead).performClick();
        list.getView(1, null, null).findViewById(R.id.checkBoxWrite).performClick();
        click(chars.get(), R.id.buttonSave);
        SharedPreferences stored = app.getSharedPreferences("characteristic", Context.MODE_PRIVATE);
        assertEquals(svc + " " + READ + " " + RX, stored.getString("service", "") + " "
                + stored.getString("read_char", "") + " " + stored.getString("write_char", ""));
        Intent restart = shadowOf(chars.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // RECONNECT asks the main screen to connect again with the saved choice.
        assertEquals("RECONNECT", restart.getStringExtra(Intent.EXTRA_TEXT));

        // Leaving the characteristic screen starts the reconnect here, so the main screen shows
        // Connecting… before the next GATT client comes up.
        chars.pause();
        idle();
        assertEquals("Connecting…", text(main.get(), R.id.textViewStatusBlue));
        // n is 1 because the first link's client stays recorded on the device shadow; no Connect
        // press is needed since the screen is already reconnecting.
        connect(main.get(), 1);
        // The labels show the read and write characteristics just saved.
        assertEquals("R: " + READ, text(main.get(), R.id.textViewServiceRead));
        assertEquals("W: " + RX, text(main.get(), R.id.textViewServiceWrite));
    }

    @Test
    public void recordWritesTheReceivedLinesToTheLogFile() throws Exception {
        // Registering MediaStoreHost under the MediaStore authority makes the app's inserts land
        // as real files under external storage.
        Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
        ActivityController<MainActivity> main = launch(new Intent(app, MainActivity.class));
        BluetoothGatt gatt = connect(main.get(), 0);

        // The first press starts recording and the second stops it, after which the terminal
        // reports the log file.
        click(main.get(), R.id.multiple_actions_blue);
        assertEquals("Recording started", ShadowToast.getTextOfLatestToast());
        // The carriage return closes the line; in the log it appears after " << " and ends in \n.
        notify(gatt, "hello\r");
        click(main.get(), R.id.multiple_actions_blue);

        assertTrue(text(main.get(), R.id.textViewBlueReceiveData).contains("Log file created: Download/BLE_Terminal"));
        File[] logs = new File(Environment.getExternalStorageDirectory(), "Download/BLE_Terminal").listFiles();
        // Exactly one file means the session made a single insert.
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().startsWith("BLE_"));
        String content = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(content, content.startsWith("LOG SESSION START: ") && content.contains(" << hello\n"));
    }

    @Test
    public void bondShowsBondingThePasskeyAndBonded() {
        // ble_key is the passkey the screen hands over when a pairing request arrives.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("ble_key", "4321").commit();
        Activity a = launch(new Intent(app, MainActivity.class)).get();
        assertEquals("Not bonded", text(a, R.id.textViewBondStatus));

        // A refused bond ends at once in "not bonded".
        click(a, R.id.buttonBond);
        assertEquals("Not bonded", text(a, R.id.textViewBondStatus));
        assertTrue(a.findViewById(R.id.buttonConnect).isEnabled());

        // From here on, createBond succeeds on the shadow device, so the second press enters
        // bonding and disables Connect.
        shadowOf(device).setCreatedBond(true);
        click(a, R.id.buttonBond);
        assertEquals("Bonding…", text(a, R.id.textViewStatusBlue));
        assertFalse(a.findViewById(R.id.buttonConnect).isEnabled());
        // The test drives each bond stage itself by broadcasting ACTION_BOND_STATE_CHANGED for the
        // device.
        bondState(BluetoothDevice.BOND_BONDING);
        assertEquals("Bonding", text(a, R.id.textViewBondStatus));
        // The screen answers the pairing request by setting the stored passkey as the device pin,
        // which the shadow records and the check below reads back.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
        assertEquals("4321", new String(shadowOf(device).getPin(), StandardCharsets.UTF_8));
        assertTrue(text(a, R.id.textViewBlueReceiveData).contains("PASSKEY PAIR: 4321\n"));
        bondState(BluetoothDevice.BOND_BONDED);
        assertEquals("Bonded", text(a, R.id.textViewBondStatus));
        // Once bonded, the button offers to unbond and Connect is enabled again.
        assertEquals("Unbond", text(a, R.id.buttonBond));
        assertTrue(a.findViewById(R.id.buttonConnect).isEnabled());
    }

    @Test
    public void serviceKeepsTheLinkAndReplaysTheLinesToANewMainScreen() {
        ActivityController<MainActivity> first = launch(new Intent(app, MainActivity.class));
        // One line is received on the first screen and its terminal text is kept, then that screen
        // is destroyed while the service holds the link.
        notify(connect(first.get(), 0), "hello\r");
        String shown = text(first.get(), R.id.textViewBlueReceiveData);
        first.pause().stop().destroy();

        Activity again = launch(new Intent(app, MainActivity.class)).get();
        // The new screen binds to the same service instance and takes over its connected state.
        assertEquals("Connected", text(again, R.id.textViewStatusBlue));
        assertEquals("Disconnect", text(again, R.id.buttonConnect));
        assertTrue(again.findViewById(R.id.buttonSendCMD).isEnabled());
        assertTrue(shown.contains(" << hello\n"));
        // The earlier lines are replayed into the new screen, so the terminal text matches
        // character for character.
        assertEquals(shown, text(again, R.id.textViewBlueReceiveData));
    }

    @Test
    public void destroyAfterTheServiceWentAwayReleasesTheBindingAndReceivers() {
        ActivityController<MainActivity> main = launch(new Intent(app, MainActivity.class));
        // Every bound connection is told the service went away, so destroy runs without a live
        // service.
        for (ServiceConnection bound : shadowOf(app).getBoundServiceConnections()) {
            bound.onServiceDisconnected(new ComponentName(app, BluetoothBLEService.class));
        }
        main.pause().stop().destroy();
        // Unbinding and receiver removal must still happen; the adapter-state receiver is the one
        // checked.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)));
    }

    @Test
    public void bluetoothButtonAsksToEnableAdapterStateSwitchesButtonsAndArrowHidesPanel() {
        // The adapter is turned off before launch so the screen starts with the on/off button
        // visible and Connect disabled.
        shadowOf(adapter).setEnabled(false);
        Activity a = launch(new Intent(app, MainActivity.class)).get();
        View onOff = a.findViewById(R.id.buttonBleONOFF);
        assertEquals(View.VISIBLE, onOff.getVisibility());
        assertFalse(a.findViewById(R.id.buttonConnect).isEnabled());

        onOff.performClick();
        // The press asks the system to enable Bluetooth through startActivityForResult instead of
        // enabling it directly.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        // STATE_ON hides the on/off button, shows Bond and enables Connect; STATE_OFF below
        // reverses that.
        adapterState(BluetoothAdapter.STATE_ON);
        assertEquals(View.GONE, onOff.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.buttonBond).getVisibility());
        assertTrue(a.findViewById(R.id.buttonConnect).isEnabled());
        adapterState(BluetoothAdapter.STATE_OFF);
        assertEquals(View.VISIBLE, onOff.getVisibility());
        assertFalse(a.findViewById(R.id.buttonConnect).isEnabled());

        View panel = a.findViewById(R.id.linearLayoutHideBlue);
        // The arrow toggles the panel: the first press hides it and the second shows it again.
        click(a, R.id.imageButtonHideBlue);
        assertEquals(View.GONE, panel.getVisibility());
        click(a, R.id.imageButtonHideBlue);
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    @Test
    public void serviceRunsInForegroundAndTwoAdOpeningsHideTheBannerOnResume() {
        // The service built in setUp is already in the foreground with this notification text.
        Notification note = shadowOf(service).getLastForegroundNotification();
        assertEquals("App running in background", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        ActivityController<MainActivity> main = launch(new Intent(app, MainActivity.class));
        AdView banner = main.get().findViewById(R.id.ad_view_blue);
        // After one ad opening, resume keeps the banner; only after the second opening does resume
        // hide it.
        banner.getAdListener().onAdOpened();
        main.pause().resume();
        idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.getAdListener().onAdOpened();
        main.pause().resume();
        idle();
        assertEquals(View.GONE, banner.getVisibility());
    }

    // ---- the host's side: the peripheral, broadcasts and the media store ----

    ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The controller is added before idling, so @After destroys it even if a later step fails.
        mainScreens.add(controller);
        idle();
        return controller;
    }

    /** Presses Connect (unless the app already connects) and lets the n-th GATT link come up. */
    BluetoothGatt connect(Activity a, int n) {
        // Later links come from the screen's own reconnect, so only the first one needs the
        // Connect press.
        if (n == 0) {
            click(a, R.id.buttonConnect);
        }
        // get(n) throws if the screen has not yet opened that many GATT clients.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(n);
        // This builds the peripheral's UART service: RX writable with and without response, TX
        // notifying and carrying a descriptor, and READ readable.
        BluetoothGattService uart = new BluetoothGattService(BleUuids.NORDIC_UART_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        uart.addCharacteristic(new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        uart.addCharacteristic(tx);
        uart.addCharacteristic(new BluetoothGattCharacteristic(READ, BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ));
        // Service discovery on this client then finds uart, and notifyConnection reports the link
        // as up to the app's GATT callback.
        shadowOf(gatt).addDiscoverableService(uart);
        shadowOf(gatt).notifyConnection(MAC);
        idle();
        // The screen must show Connected once the link and the posted updates have settled.
        assertEquals("Connected", text(a, R.id.textViewStatusBlue));
        return gatt;
    }

    void notify(BluetoothGatt gatt, String data) {
        BluetoothGattCharacteristic tx = gatt.getService(BleUuids.NORDIC_UART_SERVICE).getCharacteristic(TX);
        // This calls the app's own GATT callback as if TX had changed to the given bytes.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx, data.getBytes(StandardCharsets.UTF_8));
        idle();
    }

    void bondState(int state) {
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
        idle();
    }

    void adapterState(int state) {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idle();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Runs everything queued on the main looper, including broadcasts and posted UI work, so
     * callers read state only after it settles.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The host's MediaStore: an inserted file lands in external storage under its relative path. */
    public static class MediaStoreHost extends ContentProvider {
        /**
         * Numbers inserted items 1, 2 and so on, so each returned URI is distinct.
         */
        int count;

        @Override public boolean onCreate() { return true; }

        /**
         * The file path comes from RELATIVE_PATH and DISPLAY_NAME under external storage. The
         * supplier registered for the returned URI creates the directory and file only when the
         * app opens an output stream on that URI.
         */
        @Override public Uri insert(Uri uri, ContentValues values) {
            File dir = new File(Environment.getExternalStorageDirectory(),
                    values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            File file = new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            Uri item = Uri.withAppendedPath(uri, String.valueOf(++count));
            shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(item, () -> {
                try {
                    dir.mkdirs();
                    return new FileOutputStream(file);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            return item;
        }

        /**
         * The remaining operations do nothing: query and getType give null, and delete and update
         * report 0 rows.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
