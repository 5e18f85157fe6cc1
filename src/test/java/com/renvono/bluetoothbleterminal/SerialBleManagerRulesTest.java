/*
 * Checks how SerialBleManager picks its read and write characteristics, cuts received data into
 * lines and stamps sent data, with Robolectric's Bluetooth shadows playing the peripheral. link
 * builds one primary service, connects the manager to it and lets discovery run; notifyText then
 * pushes values through the GATT callback as if the peripheral notified, and lines reads the
 * manager's log entries back as text. Every test calls link first, since notifyText and the
 * asserts rely on the gatt and service fields it sets.
 */
package com.renvono.bluetoothbleterminal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import app.ble.serial.SerialBleManager;

/** The rules the link rests on, driven on SerialBleManager with the Bluetooth shadows as the peripheral. */
@RunWith(RobolectricTestRunner.class)
public class SerialBleManagerRulesTest {

    static final String MAC = "00:11:22:33:AA:BB";
    static final String SERVICE = "0000a000-0000-1000-8000-00805f9b34fb";
    static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    static final int INDICATE = BluetoothGattCharacteristic.PROPERTY_INDICATE;
    static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;
    static final int WRITE_NR = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;

    final SerialBleManager manager = new SerialBleManager();
    BluetoothGatt gatt;
    BluetoothGattService service;

    /**
     * UUID for characteristic index i, numbered from a001: uuid(0) is 0000a001-..., uuid(2) is
     * 0000a003-....
     */
    static String uuid(int i) {
        return String.format("0000a%03d-0000-1000-8000-00805f9b34fb", i + 1);
    }

    /** A peripheral with one service whose characteristics have these properties, in order. */
    void link(String read, String write, int... properties) {
        service = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < properties.length; i++) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid(i)), properties[i], 0);
            // Each characteristic gets a 0x2902 descriptor, which is where the enable value for
            // notification or indication is written.
            c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
            service.addCharacteristic(c);
        }
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        manager.initialize(app);
        // Empty read and write strings mean nothing stored, which leaves the choice to the
        // manager.
        manager.configureCharacteristics(SERVICE, read, write, false);
        manager.connectTo(MAC);
        // The newest GATT for the MAC is the one connectTo just opened.
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(MAC)).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        // The service must be added before notifyConnection, so the discovery that follows the
        // connection finds it; idling then runs the posted callbacks.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(MAC);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void notifyText(String value) {
        // Always notifies on characteristic 0, the first one link created.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, service.getCharacteristics().get(0),
                value.getBytes(StandardCharsets.UTF_8));
    }

    List<String> lines() {
        List<String> texts = new ArrayList<>();
        for (SerialBleManager.LogEntry entry : manager.getLogEntries()) {
            texts.add(entry.text);
        }
        return texts;
    }

    // ---- read and write characteristic choice --------------------------------------------------

    @Test
    public void storedReadAndWriteCharacteristicsWin() {
        // The stored uuid(1) and uuid(2) win even though uuid(0) can both notify and write.
        link(uuid(1), uuid(2), NOTIFY | WRITE, NOTIFY, WRITE);
        assertEquals(uuid(1), manager.getRxValue());
        assertEquals(uuid(2), manager.getTxValue());
    }

    @Test
    public void withoutStoredOnesTheFirstReadableAndFirstWritableAreChosenAndNotified() {
        // Nothing stored: index 0 is write-without-response only and becomes TX; index 1 is
        // indicate only and becomes RX ahead of the plain READ at index 2, so its descriptor gets
        // the indication enable value.
        link("", "", WRITE_NR, INDICATE, READ, NOTIFY | WRITE);
        assertEquals(uuid(1), manager.getRxValue());
        assertEquals(uuid(0), manager.getTxValue());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE,
                service.getCharacteristics().get(1).getDescriptors().get(0).getValue());
    }

    // ---- line cutting --------------------------------------------------------------------------

    @Test
    public void crLfEndingCutsLinesAcrossValuesAndKeepsTheEnding() {
        link("", "", NOTIFY | WRITE);
        manager.setDataFormat("NONE");
        manager.setLineEnding("CR+LF");
        // The ending straddles values: "b\r" then "\nc" completes "a\nb\r\n"; the bare \n inside
        // does not cut, only the full CR+LF pair, which stays on the line.
        notifyText("a\nb\r");
        notifyText("\nc");
        notifyText("\r\n");
        assertEquals(Arrays.asList("a\nb\r\n", "c\r\n"), lines());
    }

    @Test
    public void noLineEndingPassesEachValueAsItComes() {
        link("", "", NOTIFY | WRITE);
        manager.setDataFormat("NONE");
        manager.setLineEnding("NONE");
        // With no line ending, the \r inside the first value does not split it and each value
        // becomes its own entry.
        notifyText("x\ry");
        notifyText("z");
        assertEquals(Arrays.asList("x\ry", "z"), lines());
    }

    // ---- stamps (RAW is checked on the main screen) --------------------------------------------

    @Test
    public void noneHasNoStampOrMarkerAndAPatternFormatsTheDate() {
        link("", "", NOTIFY | WRITE);
        manager.setDataFormat("NONE");
        manager.writeData("hi".getBytes(StandardCharsets.UTF_8), "ASCII");
        manager.setDataFormat("yyyy-MM-dd");
        manager.writeData("ho".getBytes(StandardCharsets.UTF_8), "ASCII");
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // NONE gives neither stamp nor marker; a date pattern is formatted from the current date
        // and followed by " >> " before sent text.
        assertEquals(Arrays.asList("hi", today + " >> ho"), lines());
    }
}
