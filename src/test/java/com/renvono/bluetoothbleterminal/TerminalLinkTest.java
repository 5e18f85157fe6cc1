/*
 * Drives MainActivity's connect, send, receive and menu jobs end to end, with Robolectric's
 * Bluetooth shadows acting as the peripheral. setUp stores a device MAC in bledevice and debug
 * off; each test then calls launch, choosing the bound-service path or the local link, and connect
 * or accept hands the screen a GATT whose services the test builds, usually with uart. Data comes
 * in through notifyData, which fires the GATT callback on the TX characteristic, and goes out
 * through the shadow's latest written bytes; results are read from the screen's text views. click
 * and notifyData idle the main looper so posted UI updates land before the asserts.
 */
package com.renvono.bluetoothbleterminal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.renvono.bluetoothbleterminal.Service.BluetoothBLEService;
import com.renvono.bluetoothbleterminal.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.ble.serial.BleUuids;
import protocol.packet.PacketBuilder;
import protocol.packet.PacketParser;

/** The link jobs of the main screen, run as the host runs them, with the Bluetooth shadows as the peripheral. */
@RunWith(RobolectricTestRunner.class)
public class TerminalLinkTest {

    /**
     * Same MAC as the stored device, so the shadow GATT is found under it.
     */
    static final String MAC = "00:11:22:33:AA:BB";
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    Application app;
    BluetoothAdapter adapter;
    /**
     * Set only on the service path; tests that read service.bleManager must launch with true.
     */
    BluetoothBLEService service;
    ActivityController<MainActivity> screen;
    AppCompatActivity activity;
    BluetoothGatt gatt;
    BluetoothGattService peripheral;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // The stored device is the connect target unless a test clears this file.
        app.getSharedPreferences("bledevice", Context.MODE_PRIVATE).edit()
                .putString("ble_mac", MAC).putString("ble_name", "Peripheral").commit();
        settings().putBoolean("debug", false).commit();
    }

    // ---- helpers -------------------------------------------------------------------------------

    SharedPreferences.Editor settings() {
        return app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
    }

    /** MainActivity as the host starts it; on the service path the bound service answers the binding. */
    void launch(boolean servicePath) {
        // Stored before the activity is built, so the screen sees the chosen path from creation.
        settings().putBoolean("service", servicePath).commit();
        if (servicePath) {
            // Robolectric does not start services on bindService; registering this service's
            // binder for its ComponentName makes the screen's binding receive this instance.
            service = Robolectric.buildService(BluetoothBLEService.class).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, BluetoothBLEService.class), service.onBind(null));
        }
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    <T extends android.view.View> T view(int id) {
        return activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void click(int id) {
        view(id).performClick();
        idle();
    }

    void send(String input) {
        ((TextView) view(R.id.editTextBlueSend)).setText(input);
        click(R.id.buttonSendCMD);
    }

    int icon() {
        // The resource id the icon drawable was created from, compared with R.drawable ids.
        return shadowOf(((ImageView) view(R.id.imageViewBlueIconConnected)).getDrawable()).getCreatedFromResId();
    }

    /** Presses Connect and lets the peripheral accept the link. */
    void connect(BluetoothGattService svc) {
        click(R.id.buttonConnect);
        accept(svc);
    }

    void accept(BluetoothGattService svc) {
        // Earlier GATTs from a previous connect stay in the list; the newest is the one the last
        // press opened.
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(MAC)).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        peripheral = svc;
        // The service must be discoverable before notifyConnection, so discovery after the
        // connection finds it.
        shadowOf(gatt).addDiscoverableService(svc);
        shadowOf(gatt).notifyConnection(MAC);
        idle();
    }

    void notifyData(byte[] value) {
        // Values always arrive on the TX characteristic, the one uart makes notifiable.
        BluetoothGattCharacteristic tx = peripheral.getCharacteristic(BleUuids.NORDIC_UART_TX);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx, value);
        idle();
    }

    void notifyText(String value) {
        notifyData(value.getBytes(StandardCharsets.UTF_8));
    }

    String written() {
        return new String(shadowOf(gatt).getLatestWrittenBytes(), StandardCharsets.UTF_8);
    }

    /** Nordic UART: RX is written, TX notifies (and reads), with its 0x2902 descriptor. */
    static BluetoothGattService uart() {
        // RX is writable with and without response; TX can notify and be read and carries the
        // 0x2902 descriptor.
        BluetoothGattService svc = new BluetoothGattService(BleUuids.NORDIC_UART_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        svc.addCharacteristic(new BluetoothGattCharacteristic(BleUuids.NORDIC_UART_RX,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(BleUuids.NORDIC_UART_TX,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        svc.addCharacteristic(tx);
        return svc;
    }

    // ---- jobs ----------------------------------------------------------------------------------

    void connectAndDisconnect() {
        click(R.id.buttonConnect);
        // Between the press and the peripheral's acceptance the status reads Connecting….
        assertEquals("Connecting…", text(R.id.textViewStatusBlue));
        accept(uart());
        assertEquals("Connected", text(R.id.textViewStatusBlue));
        assertEquals(R.drawable.ic_bluetooth2_g, icon());
        assertEquals("Disconnect", text(R.id.buttonConnect));
        assertTrue(view(R.id.buttonSendCMD).isEnabled());
        assertTrue(view(R.id.buttonReadCMD).isEnabled());
        assertTrue(view(R.id.buttonChar).isEnabled());

        // The same button now disconnects: the GATT is closed and the send, read and
        // characteristic buttons are disabled again.
        click(R.id.buttonConnect);
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals("Disconnected", text(R.id.textViewStatusBlue));
        assertEquals(R.drawable.ic_bluetooth_r, icon());
        assertEquals("Connect", text(R.id.buttonConnect));
        assertFalse(view(R.id.buttonSendCMD).isEnabled());
        assertFalse(view(R.id.buttonReadCMD).isEnabled());
        assertFalse(view(R.id.buttonChar).isEnabled());
    }

    @Test
    public void connectAndDisconnectThroughTheService() {
        launch(true);
        connectAndDisconnect();
    }

    @Test
    public void connectAndDisconnectThroughTheLocalLink() {
        launch(false);
        // the local link's broadcasts still arrive after the screen was paused and resumed
        screen.pause().resume();
        connectAndDisconnect();
    }

    @Test
    public void settingsMacIsTheTargetWhenNoDeviceWasChosen() {
        // With no stored device, the MAC from settings is the target while ble_mac_en is on.
        app.getSharedPreferences("bledevice", Context.MODE_PRIVATE).edit().clear().commit();
        settings().putString("ble_mac", MAC).putBoolean("ble_mac_en", true).commit();
        launch(true);
        connect(uart());
        assertEquals("Connected", text(R.id.textViewStatusBlue));
    }

    @Test
    public void invalidSettingsMacEndsDisconnected() {
        // GG is not hex, so no link is made and the screen ends in Disconnected.
        settings().putString("ble_mac", "AA:BB:CC:DD:EE:GG").putBoolean("ble_mac_en", true).commit();
        launch(true);
        click(R.id.buttonConnect);
        assertEquals("Disconnected", text(R.id.textViewStatusBlue));
        assertEquals("Connect", text(R.id.buttonConnect));
    }

    @Test
    public void knownSerialServiceIsFoundAndMissingStoredServiceIsReported() {
        launch(true);
        connect(uart());
        assertEquals("Service: 6e400001-b5a3-f393-e0a9-e50e24dcca9e", text(R.id.textViewService));
        assertEquals("R: 6e400003-b5a3-f393-e0a9-e50e24dcca9e", text(R.id.textViewServiceRead));
        assertEquals("W: 6e400002-b5a3-f393-e0a9-e50e24dcca9e", text(R.id.textViewServiceWrite));

        // Disconnects, stores a service the peripheral lacks and reconnects: the terminal reports
        // the failure and the service label reads not found.
        click(R.id.buttonConnect);
        app.getSharedPreferences("characteristic", Context.MODE_PRIVATE).edit()
                .putString("service", "0000ffe0-0000-1000-8000-00805f9b34fb").commit();
        connect(uart());
        assertTrue(text(R.id.textViewBlueReceiveData).contains("FAIL: SERVICE_UUID not found!\n"));
        assertEquals("Service: not found", text(R.id.textViewService));
    }

    @Test
    public void sentTextGetsTheTxLineEnding() {
        // CR+LF is appended to the bytes written, and the sent line is echoed after " >> ".
        settings().putString("tx_break", "CR+LF").commit();
        launch(true);
        connect(uart());
        send("hi");
        assertEquals("hi\r\n", written());
        assertTrue(text(R.id.textViewBlueReceiveData).contains(" >> hi\r\n"));
    }

    @Test
    public void hexModeSendsParsedBytesRejectsBadHexAndShowsReceivedHex() {
        settings().putString("display_mode", "HEX").commit();
        launch(true);
        connect(uart());
        // HEX input is comma separated, with or without 0x: 48,0x65,6c becomes bytes 0x48 0x65
        // 0x6C, echoed upper-case and space separated.
        send("48,0x65,6c");
        assertArrayEquals(new byte[]{0x48, 0x65, 0x6c}, shadowOf(gatt).getLatestWrittenBytes());
        assertTrue(text(R.id.textViewBlueReceiveData).contains(" >> 48 65 6C"));

        // A bad entry writes nothing, so the latest written bytes stay the previous three, and the
        // terminal ends with Hex Format Invalid.
        send("48,zz");
        assertArrayEquals(new byte[]{0x48, 0x65, 0x6c}, shadowOf(gatt).getLatestWrittenBytes());
        assertTrue(text(R.id.textViewBlueReceiveData).endsWith("Hex Format Invalid\n"));

        // Received bytes show as hex after a numeric stamp and "<<", and each value is cut after
        // its 0D, which stays on the line.
        notifyData(new byte[]{0x4F, 0x4B, 0x0D});
        notifyData(new byte[]{0x31, 0x0D});
        assertTrue(text(R.id.textViewBlueReceiveData).matches("(?s).*\\d+ << 4F 4B 0D\n\\d+ << 31 0D\n"));
    }

    @Test
    public void receivedLineIsStampedAndCutAtRxEndingAndReadButtonShowsValue() {
        launch(true); // defaults: stamp RAW, RX ending CR
        connect(uart());
        // before and after bracket the RAW stamp, which is epoch milliseconds, so it must fall
        // between them.
        long before = System.currentTimeMillis();
        notifyText("hel");
        // No CR has arrived yet, so nothing is shown.
        assertEquals("", text(R.id.textViewBlueReceiveData));
        notifyText("lo\r");
        long after = System.currentTimeMillis();
        Matcher line = Pattern.compile("(\\d+) << hello\n").matcher(text(R.id.textViewBlueReceiveData));
        assertTrue(text(R.id.textViewBlueReceiveData), line.matches());
        long stamp = Long.parseLong(line.group(1));
        assertTrue(stamp >= before && stamp <= after);

        // The read button reads the TX characteristic's current value, set here, and shows it
        // after "<<".
        peripheral.getCharacteristic(BleUuids.NORDIC_UART_TX).setValue("v1");
        click(R.id.buttonReadCMD);
        assertTrue(text(R.id.textViewBlueReceiveData).endsWith(" << v1"));
    }

    @Test
    public void smartButtonSendsItsSlotAndEmptySlotShowsToast() {
        app.getSharedPreferences("sb_settings", Context.MODE_PRIVATE).edit()
                .putString("sb_text_2", "go").putString("sb_type_2", "ASCII").commit();
        launch(true);
        connect(uart());
        // SB2 writes its stored "go" as ASCII; SB4 has nothing stored, so a toast names it empty.
        click(R.id.buttonSB2);
        assertEquals("go", written());
        click(R.id.buttonSB4);
        assertEquals("SB4 Empty", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearEmptiesTerminalAndKeptLines() {
        launch(true);
        connect(uart());
        notifyText("x\r");
        // The received line is also kept in the service manager's log, and clear must empty both.
        assertEquals(1, service.bleManager.getLogEntries().size());
        assertFalse(text(R.id.textViewBlueReceiveData).isEmpty());

        // The menu item goes straight to the fragment as a fake item, as the options menu would
        // deliver it.
        activity.getSupportFragmentManager().findFragmentById(R.id.fragment)
                .onOptionsItemSelected(new RoboMenuItem(R.id.action_clear));
        assertEquals("", text(R.id.textViewBlueReceiveData));
        assertTrue(service.bleManager.getLogEntries().isEmpty());
    }

    @Test
    public void packetProtocolFramesSentDataAndShowsReceivedPayload() {
        // date NONE drops stamps and markers, so the terminal text is exact: the sent payload "hi"
        // followed by the received payload "ok".
        settings().putString("protocol", "PACKET").putString("date", "NONE").commit();
        launch(true);
        connect(uart());
        send("hi");
        PacketParser parser = new PacketParser();
        // The written frame is decoded with the same parser classes to check its message type and
        // payload.
        PacketBuilder frame = parser.feed(parser.boxBytes(shadowOf(gatt).getLatestWrittenBytes()));
        assertEquals(PacketParser.MessageType.CMD, frame.messageType);
        assertEquals("hi", new String(frame.payload, StandardCharsets.UTF_8));

        notifyData(new PacketParser().encode("ok".getBytes(StandardCharsets.UTF_8),
                PacketParser.MessageType.CMD, PacketParser.CommandType.TERMINAL));
        assertEquals("hiok", text(R.id.textViewBlueReceiveData));
    }

    @Test
    public void mldpEnablesSerialServiceButtonWhichStoresFlagAndRediscovers() {
        String data = BleUuids.MLDP_DATA_CHARACTERISTIC.toString();
        int both = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        // Both characteristics can write and notify; CHARACTERISTIC_FF is picked for reading
        // first, and the serial service button is enabled.
        BluetoothGattService mldp = new BluetoothGattService(BleUuids.MLDP_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        mldp.addCharacteristic(new BluetoothGattCharacteristic(BleUuids.CHARACTERISTIC_FF, both, 0));
        mldp.addCharacteristic(new BluetoothGattCharacteristic(BleUuids.MLDP_DATA_CHARACTERISTIC, both, 0));
        launch(true);
        connect(mldp);
        assertTrue(view(R.id.buttonSerialService).isEnabled());
        assertEquals("R: " + BleUuids.CHARACTERISTIC_FF, text(R.id.textViewServiceRead));

        // Pressing it stores en_mldp as true and rediscovers, after which read and write both use
        // the MLDP data characteristic.
        click(R.id.buttonSerialService);
        assertTrue(app.getSharedPreferences("characteristic", Context.MODE_PRIVATE).getBoolean("en_mldp", false));
        assertEquals("R: " + data, text(R.id.textViewServiceRead));
        assertEquals("W: " + data, text(R.id.textViewServiceWrite));
    }
}
