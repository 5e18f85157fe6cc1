/*
 * Runs one BLE serial connection and turns each of its events into a local broadcast. initialize
 * must run first: it sets up the adapter, broadcaster and file logger and registers the bond and
 * pairing receivers. connectTo opens the GATT link with a fresh GattCallback. Once connected, that
 * callback starts service discovery, and the result drives selectCharacteristics to choose the
 * read and write characteristics and turn on notifications. Incoming values pass through
 * onNotified or the read callbacks into showReceived, and outgoing ones through writeData. Both
 * become lines kept in logEntries and broadcast through send.
 */
package app.ble.serial;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.time.DateTimeHelper;
import file.log.FileLogger;
import protocol.packet.PacketBuilder;
import protocol.packet.PacketParser;
import util.hex.HexUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The BLE serial link: connects to one device, picks its read and write characteristics, sends
 * and receives data and reports every step on BROADCAST_ACTION through LocalBroadcastManager,
 * with the int extra "extra_state" and the byte[] extra "extra_msg".
 */
public class SerialBleManager {

    /**
     * Every report goes out under this single action, from link states to shown lines and errors,
     * and the int that send is given tells the kinds apart.
     */
    public static final String BROADCAST_ACTION = "com.renvono.bluetoothbleterminal.BLE_MESSAGE";

    private static final String TAG = SerialBleManager.class.getSimpleName();
    /**
     * Standard client characteristic configuration descriptor; enableNotification writes an enable
     * value into it so the peer starts pushing data.
     */
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Serial services found by themselves when no service is stored, tried in this order.
    private static final UUID[] SERIAL_SERVICES = {
            BleUuids.NORDIC_UART_SERVICE,
            BleUuids.SERIAL_FFE0_SERVICE,
            BleUuids.ISSC_SERVICE_FE7D,
            BleUuids.MLDP_SERVICE,
            BleUuids.SERVICE_2456,
            BleUuids.SERVICE_713D,
            BleUuids.SERIAL_FE84_SERVICE,
            BleUuids.SERVICE_2D30_C082,
            BleUuids.SERVICE_569A_2000,
            BleUuids.SERVICE_569A_1101,
            BleUuids.SERVICE_F000_C0E0,
            BleUuids.TELIT_SERVICE_FEFB,
            BleUuids.SERVICE_2220,
            BleUuids.SERVICE_1D56,
            BleUuids.SERVICE_AF20,
            BleUuids.SERVICE_0001,
            BleUuids.SERVICE_0002,
            BleUuids.SERVICE_BASE,
    };

    /**
     * initialize sets this and unregisterReceivers clears it, so the receivers are unregistered at
     * most once per registration.
     */
    public boolean initialized = false;
    /**
     * True whenever the discovered device offers the MLDP service, even when another
     * characteristic was chosen; connectTo and linkLost reset it.
     */
    public boolean mldpEnabled = false;

    /**
     * One shown line and the name of its colour ("DEFAULT", "RED", "GREEN", "BLU", ...), kept for
     * replay when a screen binds again.
     */
    public static class LogEntry {
        public String text;
        public String format;

        public LogEntry(String text, String format) {
            this.text = text;
            this.format = format;
        }
    }

    Context context;
    BluetoothAdapter bluetoothAdapter;
    LocalBroadcastManager broadcaster;
    FileLogger fileLogger;
    DateTimeHelper dateTimeHelper = new DateTimeHelper();
    PacketParser packetParser = new PacketParser();

    /**
     * Non-null from connectTo until closeGatt or a disconnect callback; the send, read and
     * discovery calls check it first and do nothing while it is null.
     */
    BluetoothGatt bluetoothGatt;
    /**
     * The only callback allowed to report; each callback method compares itself with this field
     * and drops events from older links.
     */
    GattCallback gattCallback;
    String deviceMac = "";
    BluetoothGattService selectedService;
    BluetoothGattCharacteristic readCharacteristic;
    BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Locally kept link state: connectTo sets 2, a connected callback sets 3, and linkLost and
     * releaseConnection set 4; setState lets callers overwrite it.
     */
    int state = 0;

    /**
     * Stored choice from configureCharacteristics; empty strings make selectCharacteristics choose
     * automatically.
     */
    String serviceUuid = "";
    String readUuid = "";
    String writeUuid = "";
    boolean useMldp = false;

    /**
     * "NONE" drops both the stamp and the marker, "RAW" uses the helper's own timestamp, and any
     * other value is passed as a format pattern to refreshAndFormat.
     */
    String dataFormat = "RAW";
    String defaultColor = "DEFAULT";
    String txColor = "DEFAULT";
    String rxColor = "DEFAULT";
    String displayMode = "ASCII";
    /**
     * Bytes that end one received line; an empty array makes onNotified pass each notification on
     * without splitting it.
     */
    byte[] rxEnding = {13};
    /**
     * "PACKET" frames outgoing data and rebuilds incoming frames through packetParser; with any
     * other value bytes are sent and shown as they are.
     */
    String protocol = "NONE";
    boolean debugEnabled = false;
    /**
     * PIN given to the pairing request; bondDevice replaces it before asking for a bond.
     */
    String pairingKey = "1234";

    /**
     * Gathers received bytes across notifications until a full line ending arrives; each connectTo
     * empties it.
     */
    final ByteArrayOutputStream rxBuffer = new ByteArrayOutputStream();
    /**
     * Replay list of shown lines; every access holds its lock, because lines are added from GATT
     * callbacks as well as from callers.
     */
    final List<LogEntry> logEntries = new ArrayList<>();

    ///---------------------------------------------------------------------------------------------
    ///----------------------------------------------Setup------------------------------------------
    ///---------------------------------------------------------------------------------------------

    public void initialize(Context context) {
        // Only the application context is kept, so the manager does not hold on to the component
        // that set it up.
        this.context = context.getApplicationContext();
        BluetoothManager bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        // With no Bluetooth service the adapter stays null, and connectTo then rejects every
        // address.
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        broadcaster = LocalBroadcastManager.getInstance(this.context);
        this.context.registerReceiver(bondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        IntentFilter pairingFilter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
        // One below system high priority, so this receiver gets the pairing request ahead of
        // ordinary-priority receivers.
        pairingFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY - 1);
        this.context.registerReceiver(pairingReceiver, pairingFilter);
        fileLogger = new FileLogger(this.context);
        initialized = true;
    }

    /**
     * Only stores the choice; it takes effect at the next service discovery and does not touch a
     * link already set up.
     */
    public void configureCharacteristics(String service, String read, String write, boolean mldp) {
        serviceUuid = service;
        readUuid = read;
        writeUuid = write;
        useMldp = mldp;
    }

    public void configure(String defaultColor, String txColor, String rxColor, String displayMode) {
        this.defaultColor = defaultColor;
        this.txColor = txColor;
        this.rxColor = rxColor;
        this.displayMode = displayMode;
    }

    public void setDataFormat(String dataFormat) {
        this.dataFormat = dataFormat;
    }

    /**
     * Maps the setting name to the bytes onNotified waits for. For example, "CR+LF" gives {13,
     * 10}, and any other unlisted name gives an empty array that turns splitting off.
     */
    public void setLineEnding(String lineEnding) {
        switch (lineEnding) {
            case "CR":
                rxEnding = new byte[]{13};
                break;
            case "LF":
                rxEnding = new byte[]{10};
                break;
            case "CR+LF":
                rxEnding = new byte[]{13, 10};
                break;
            default:
                rxEnding = new byte[0];
                break;
        }
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    ///---------------------------------------------------------------------------------------------
    ///--------------------------------------------Connection---------------------------------------
    ///---------------------------------------------------------------------------------------------

    public void connectTo(String mac) {
        // A bad address or a missing adapter is reported as a toast plus state 4, the value
        // linkLost also sends, and no link is opened.
        if (bluetoothAdapter == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            sendToast("Invalid MAC address: " + mac);
            sendState(4);
            return;
        }
        // Any earlier link is closed without a report before the new one starts, and leftover
        // partial-line bytes are dropped.
        closeGatt();
        rxBuffer.reset();
        mldpEnabled = false;
        deviceMac = mac;
        state = 2;
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mac);
        // A new callback per connection, so a link that was closed can no longer report.
        gattCallback = new GattCallback();
        // autoConnect is false, so the platform makes one direct attempt, and its outcome arrives
        // in onConnectionStateChange.
        bluetoothGatt = device.connectGatt(context, false, gattCallback);
    }

    public void disconnectGatt() {
        // Link loss is reported only if a link was actually open, so repeated calls broadcast it
        // once.
        if (closeGatt()) {
            linkLost();
        }
    }

    public void discoverServices() {
        if (bluetoothGatt != null) {
            bluetoothGatt.discoverServices();
        }
    }

    /**
     * Local path: drops the link without a report and lets go of the receivers.
     */
    public void releaseConnection() {
        // Unlike disconnect, this sends no state broadcast and leaves the chosen service and
        // characteristics set; only the local state becomes 4.
        closeGatt();
        state = 4;
        unregisterReceivers();
    }

    /**
     * Service end: drops the link, reports it, and lets go of the receivers.
     */
    public void disconnect() {
        disconnectGatt();
        unregisterReceivers();
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Both fields are cleared before disconnect and close, so this link's callback fails its
     * identity check and cannot run linkLost again. Returns whether a link existed.
     */
    private boolean closeGatt() {
        if (bluetoothGatt == null) {
            return false;
        }
        BluetoothGatt gatt = bluetoothGatt;
        bluetoothGatt = null;
        gattCallback = null;
        gatt.disconnect();
        gatt.close();
        return true;
    }

    /**
     * Shared end point for a lost link: it forgets the chosen service and characteristics, so
     * isReadEnabled and isWriteEnabled return false, then broadcasts state 4.
     */
    private void linkLost() {
        state = 4;
        selectedService = null;
        readCharacteristic = null;
        writeCharacteristic = null;
        mldpEnabled = false;
        sendState(4);
        sendDebug("Disconnected");
    }

    private void unregisterReceivers() {
        // The guard stops a second call from unregistering receivers that are already gone.
        if (!initialized) {
            return;
        }
        initialized = false;
        try {
            context.unregisterReceiver(bondReceiver);
            context.unregisterReceiver(pairingReceiver);
        } catch (Exception ex) {
            Log.e(TAG, "unregisterReceivers: " + ex.getMessage());
        }
    }

    ///---------------------------------------------------------------------------------------------
    ///------------------------------------------Characteristics------------------------------------
    ///---------------------------------------------------------------------------------------------

    public List<GattEntry> getCharacteristics() {
        // Returns null rather than an empty list when no link is open, so callers can tell "no
        // link" apart from "a device with no services".
        if (bluetoothGatt == null) {
            return null;
        }
        // Each service row is followed by its characteristic rows, which repeat the service UUID
        // and type; service rows leave the last three fields empty.
        List<GattEntry> entries = new ArrayList<>();
        for (BluetoothGattService service : bluetoothGatt.getServices()) {
            String uuid = service.getUuid().toString();
            // Any type other than primary is labelled SECONDARY.
            String type = service.getType() == BluetoothGattService.SERVICE_TYPE_PRIMARY ? "PRIMARY" : "SECONDARY";
            entries.add(new GattEntry("SERVICE", uuid, type, "", "", ""));
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                entries.add(new GattEntry("CHARACTERISTIC", uuid, type,
                        characteristic.getUuid().toString(),
                        propertyWords(characteristic.getProperties()),
                        writeTypeName(characteristic.getWriteType())));
            }
        }
        return entries;
    }

    public boolean isWriteEnabled() {
        return writeCharacteristic != null;
    }

    public boolean isReadEnabled() {
        return readCharacteristic != null;
    }

    /**
     * Null when no service is chosen; selectCharacteristics turns that into an empty message.
     */
    public String getServiceDescription() {
        return selectedService == null ? null : selectedService.getUuid().toString();
    }

    /**
     * Returns an empty string rather than null when nothing is chosen, so the value can go
     * straight into the debug line.
     */
    public String getRxValue() {
        return readCharacteristic == null ? "" : readCharacteristic.getUuid().toString();
    }

    public String getTxValue() {
        return writeCharacteristic == null ? "" : writeCharacteristic.getUuid().toString();
    }

    public boolean isMldpEnabled() {
        return mldpEnabled;
    }

    /**
     * MLDP (when asked for and present) uses its data characteristic both ways. Otherwise the
     * stored service, or the first known serial service; in it the stored read and write
     * characteristics, or else the first that notifies, indicates or reads and the first that
     * writes.
     */
    private void selectCharacteristics(BluetoothGatt gatt) {
        // Clearing first ensures a failed match leaves nothing from an earlier discovery.
        selectedService = null;
        readCharacteristic = null;
        writeCharacteristic = null;
        BluetoothGattService mldpService = gatt.getService(BleUuids.MLDP_SERVICE);

        // MLDP is used only if it was requested and both the service and its data characteristic
        // exist. One characteristic then serves reads and writes, and the pick step below is
        // skipped because readCharacteristic is already set.
        if (useMldp && mldpService != null && mldpService.getCharacteristic(BleUuids.MLDP_DATA_CHARACTERISTIC) != null) {
            selectedService = mldpService;
            readCharacteristic = mldpService.getCharacteristic(BleUuids.MLDP_DATA_CHARACTERISTIC);
            writeCharacteristic = readCharacteristic;
        } else if (!serviceUuid.equals("")) {
            UUID uuid = toUuid(serviceUuid);
            selectedService = uuid == null ? null : gatt.getService(uuid);
            if (selectedService == null) {
                sendError("SERVICE_UUID not found!");
            }
        } else {
            // The first match in list order wins; for example, a device offering both the first
            // and second listed services gets the first.
            for (UUID uuid : SERIAL_SERVICES) {
                selectedService = gatt.getService(uuid);
                if (selectedService != null) {
                    break;
                }
            }
        }

        // Any one of the notify, indicate or read bits qualifies for the read side, so a read-only
        // characteristic listed before a notifying one is chosen.
        if (selectedService != null && readCharacteristic == null) {
            readCharacteristic = pickCharacteristic(selectedService, readUuid,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE
                            | BluetoothGattCharacteristic.PROPERTY_READ);
            writeCharacteristic = pickCharacteristic(selectedService, writeUuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        }
        if (readCharacteristic != null) {
            enableNotification(gatt, readCharacteristic);
        }
        sendDebug("Service: " + getServiceDescription() + " R: " + getRxValue() + " W: " + getTxValue());

        String description = getServiceDescription();
        // Message 8 carries the chosen service UUID as UTF-8, or no bytes when none was found, and
        // is followed by state 5.
        send(8, description == null ? new byte[0] : description.getBytes(StandardCharsets.UTF_8));
        sendState(5);
        // Set from the service's presence alone, whatever useMldp says; when the service is
        // present, state 6 is broadcast as well.
        mldpEnabled = mldpService != null;
        if (mldpEnabled) {
            sendState(6);
        }
    }

    /**
     * A stored UUID wins when the service has it. Otherwise the result is the first characteristic
     * with any of the given property bits, or null if none has one.
     */
    private BluetoothGattCharacteristic pickCharacteristic(BluetoothGattService service, String stored, int properties) {
        UUID uuid = toUuid(stored);
        if (uuid != null && service.getCharacteristic(uuid) != null) {
            return service.getCharacteristic(uuid);
        }
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            if ((characteristic.getProperties() & properties) != 0) {
                return characteristic;
            }
        }
        return null;
    }

    private void enableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        int properties = characteristic.getProperties();
        // Characteristics that can only be read get no subscription; their values are fetched
        // through requestRead.
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) == 0) {
            return;
        }
        // This only routes changes locally; the descriptor write below is what asks the peer to
        // send.
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD_UUID);
        // Without the configuration descriptor, only the local flag is set and the peer is never
        // asked to send.
        if (descriptor != null) {
            // Notify is preferred when both bits are set; indicate is used only when notify is
            // absent.
            descriptor.setValue((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                    ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Null, empty and malformed text all give null, which callers treat as "no stored choice".
     */
    private static UUID toUuid(String text) {
        try {
            return text == null || text.equals("") ? null : UUID.fromString(text);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * Bit i of the mask selects names[i], so the array order must follow the platform's property
     * bit values. For example, 0x12 (READ 0x02 plus NOTIFY 0x10) gives "READ NOTIFY".
     */
    private static String propertyWords(int properties) {
        StringBuilder words = new StringBuilder();
        String[] names = {"BROADCAST", "READ", "WRITE_NO_RESPONSE", "WRITE", "NOTIFY", "INDICATE",
                "SIGNED_WRITE", "EXTENDED_PROPS"};
        for (int i = 0; i < names.length; i++) {
            if ((properties & (1 << i)) != 0) {
                if (words.length() > 0) {
                    words.append(' ');
                }
                words.append(names[i]);
            }
        }
        return words.toString();
    }

    /**
     * Any value other than no-response or signed, including the platform default, is shown as
     * DEFAULT.
     */
    private static String writeTypeName(int writeType) {
        switch (writeType) {
            case BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE:
                return "NO_RESPONSE";
            case BluetoothGattCharacteristic.WRITE_TYPE_SIGNED:
                return "SIGNED";
            default:
                return "DEFAULT";
        }
    }

    ///---------------------------------------------------------------------------------------------
    ///-------------------------------------------Data in and out-----------------------------------
    ///---------------------------------------------------------------------------------------------

    public void writeData(byte[] data, String format) {
        // Without a link and a write characteristic, nothing is sent or shown.
        if (bluetoothGatt == null || writeCharacteristic == null) {
            return;
        }
        byte[] out = data;
        if (protocol.equals("PACKET")) {
            // Only the bytes put on the air are framed; the line shown below keeps the caller's
            // unframed data.
            out = packetParser.encode(data, PacketParser.MessageType.CMD, PacketParser.CommandType.TERMINAL);
        }
        writeCharacteristic.setValue(out);
        bluetoothGatt.writeCharacteristic(writeCharacteristic);
        // Sent lines use the caller's format, while received ones use displayMode; message 13
        // marks sent text and 12 marks received text.
        showLine(13, buildLine(data, format, ">>"), txColor);
    }

    /**
     * The value arrives in onCharacteristicRead and is shown whole, with no line splitting or
     * packet decoding.
     */
    public void requestRead() {
        if (bluetoothGatt != null && readCharacteristic != null) {
            bluetoothGatt.readCharacteristic(readCharacteristic);
        }
    }

    /**
     * Notified data: with PACKET each completed frame shows its payload; otherwise the data is cut
     * at the RX line ending, which stays on the line, or passed on as it comes with NONE.
     */
    private void onNotified(byte[] value) {
        if (value == null) {
            return;
        }
        if (protocol.equals("PACKET")) {
            // Each notification is fed to the parser, which returns a frame only once one is
            // complete; a partial frame gives null and nothing is shown.
            PacketBuilder frame = packetParser.feed(packetParser.boxBytes(value));
            if (frame != null && frame.payload != null) {
                showReceived(frame.payload);
            }
        } else if (rxEnding.length == 0) {
            showReceived(value);
        } else {
            // Bytes are appended one at a time, and a line is cut as soon as the buffer ends with
            // the whole ending. For example, with CR+LF the chunks "ab\r" and "\ncd" show "ab\r\n"
            // and leave "cd" waiting.
            for (byte b : value) {
                rxBuffer.write(b);
                // The quick last-byte test runs first, and the full tail comparison runs only on a
                // match; this way a lone LF under CR+LF does not cut a line.
                if (b == rxEnding[rxEnding.length - 1] && rxBuffer.size() >= rxEnding.length) {
                    byte[] line = rxBuffer.toByteArray();
                    if (Arrays.equals(Arrays.copyOfRange(line, line.length - rxEnding.length, line.length), rxEnding)) {
                        rxBuffer.reset();
                        showReceived(line);
                    }
                }
            }
        }
    }

    private void showReceived(byte[] data) {
        showLine(12, buildLine(data, displayMode, "<<"), rxColor);
    }

    /**
     * "stamp >> data" for sent and "stamp << data" for received lines; no stamp and no marker with
     * NONE. ASCII shows the text as it is, any other mode the hex bytes and a line break.
     */
    private String buildLine(byte[] data, String mode, String marker) {
        // UTF-8 decoding keeps any line-ending bytes inside the text, while hex mode adds its own
        // break.
        String text = mode.equals("ASCII") ? new String(data, StandardCharsets.UTF_8) : HexUtil.toHexString(data) + "\n";
        if (dataFormat.equals("NONE")) {
            return text;
        }
        String stamp;
        if (dataFormat.equals("RAW")) {
            dateTimeHelper.refreshCalendar();
            stamp = dateTimeHelper.getTimestamp();
        } else {
            stamp = dateTimeHelper.refreshAndFormat(dataFormat);
        }
        // For example, a RAW stamp T on a sent "hi" gives "T >> hi".
        return stamp + " " + marker + " " + text;
    }

    ///---------------------------------------------------------------------------------------------
    ///---------------------------------------------Reports-----------------------------------------
    ///---------------------------------------------------------------------------------------------

    public List<LogEntry> getLogEntries() {
        // Returns a copy, so a caller can walk through it while callbacks keep adding lines.
        synchronized (logEntries) {
            return new ArrayList<>(logEntries);
        }
    }

    public void clearLog() {
        synchronized (logEntries) {
            logEntries.clear();
        }
    }

    private void keep(String text, String color) {
        synchronized (logEntries) {
            logEntries.add(new LogEntry(text, color));
        }
    }

    /**
     * The line is stored for replay and its unchanged bytes are broadcast; only the stored copy
     * has a trailing CR turned into LF.
     */
    private void showLine(int what, String line, String color) {
        // Kept as the screen shows it: a trailing CR becomes LF.
        keep(line.endsWith("\r") ? line.substring(0, line.length() - 1) + "\n" : line, color);
        send(what, line.getBytes(StandardCharsets.UTF_8));
    }

    private void sendToast(String message) {
        send(5, message.getBytes(StandardCharsets.UTF_8));
    }

    private void sendDebug(String message) {
        // With debug off, debug messages are neither broadcast nor kept for replay.
        if (debugEnabled) {
            keep("DEBUG: " + message + "\n", defaultColor);
            send(6, message.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Errors are always kept and broadcast, whatever the debug setting.
     */
    private void sendError(String message) {
        keep("FAIL: " + message + "\n", defaultColor);
        send(7, message.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A state report is one byte cast from the int, sent as message kind 11.
     */
    private void sendState(int linkState) {
        send(11, new byte[]{(byte) linkState});
    }

    /**
     * Reports go to the in-process LocalBroadcastManager, so only receivers registered with it in
     * this app get them.
     */
    private void send(int what, byte[] message) {
        Intent intent = new Intent(BROADCAST_ACTION);
        intent.putExtra("extra_state", what);
        intent.putExtra("extra_msg", message);
        broadcaster.sendBroadcast(intent);
    }

    ///---------------------------------------------------------------------------------------------
    ///----------------------------------------------Log file---------------------------------------
    ///---------------------------------------------------------------------------------------------

    public void startLog(String folder, String name) {
        fileLogger.startSaveLog(folder, name);
    }

    public boolean isRecording() {
        return fileLogger.saving;
    }

    /**
     * Nothing else in this class writes to the file, so callers decide what gets recorded.
     */
    public void appendReceived(String text) {
        fileLogger.addString(text);
    }

    public String stopLog() {
        return fileLogger.stopSaveLog(context, "Log file created:");
    }

    ///---------------------------------------------------------------------------------------------
    ///-----------------------------------------------Bonding---------------------------------------
    ///---------------------------------------------------------------------------------------------

    public int getBondState(String mac) {
        // Asks the platform directly instead of relying on the bond receiver's broadcasts.
        return bluetoothAdapter.getRemoteDevice(mac).getBondState();
    }

    /**
     * The key is stored first, so pairingReceiver answers the coming pairing request with it.
     */
    public void bondDevice(String mac, String key) {
        pairingKey = key;
        // A refused bond sends no bond broadcast, so "not bonded" is reported here.
        if (!bluetoothAdapter.getRemoteDevice(mac).createBond()) {
            sendState(7);
        }
    }

    public void unbondDevice(String mac) {
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mac);
        try {
            // removeBond is hidden from apps, so it is reached by reflection.
            device.getClass().getMethod("removeBond").invoke(device);
        } catch (Exception ex) {
            Log.e(TAG, "unbondDevice: " + ex.getMessage());
        }
    }

    private final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // None, bonding and bonded map to states 7, 8 and 9. Any other value, including a
            // missing extra, sends nothing, and broadcasts for any device are reported.
            switch (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)) {
                case BluetoothDevice.BOND_NONE:
                    sendState(7);
                    break;
                case BluetoothDevice.BOND_BONDING:
                    sendState(8);
                    break;
                case BluetoothDevice.BOND_BONDED:
                    sendState(9);
                    break;
            }
        }
    };

    private final BroadcastReceiver pairingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The key is handed to the device when one is present and is broadcast as message 15
            // in either case.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            byte[] pin = pairingKey.getBytes(StandardCharsets.UTF_8);
            if (device != null) {
                device.setPin(pin);
            }
            send(15, pin);
        }
    };

    ///---------------------------------------------------------------------------------------------
    ///--------------------------------------------GATT callback------------------------------------
    ///---------------------------------------------------------------------------------------------

    private class GattCallback extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Events from a callback that closeGatt or connectTo has replaced are ignored.
            if (this != gattCallback) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                bluetoothGatt = gatt;
                state = 3;
                sendState(3);
                sendDebug("Connected to " + deviceMac);
                // Discovery starts as soon as the link connects; its result comes back in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The fields are cleared before close and linkLost, so this callback fails its own
                // identity check for any later event.
                bluetoothGatt = null;
                gattCallback = null;
                gatt.close();
                linkLost();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (this != gattCallback) {
                return;
            }
            // Only a successful discovery picks characteristics; a failure reports an error and
            // leaves the link open.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                selectCharacteristics(gatt);
            } else {
                sendError("Service discovery failed: " + status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (this == gattCallback) {
                onNotified(characteristic.getValue());
            }
        }

        /**
         * Newer platforms pass the value directly, while older ones leave it on the
         * characteristic; both overloads go to onNotified.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            if (this == gattCallback) {
                onNotified(value);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Values from a read are shown whole, with no line splitting or packet decoding.
            if (this == gattCallback && status == BluetoothGatt.GATT_SUCCESS && characteristic.getValue() != null) {
                showReceived(characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            if (this == gattCallback && status == BluetoothGatt.GATT_SUCCESS && value != null) {
                showReceived(value);
            }
        }
    }
}
