/*
 * Drives NavCharacteristicActivity through a list of GATT entries to check the rules for picking
 * one read and one write characteristic. A read pick needs READ or NOTIFY, a write pick needs
 * WRITE, both must sit in the same service, and a stored pick blocks another until it is
 * unchecked. open() builds the six-row list and pick() taps a checkbox and reports whether it
 * stayed checked. save() presses Save, checks the restart of MainActivity, and returns the stored
 * service, read and write separated by spaces. Tests that need an earlier choice write it to the
 * preferences before open().
 */
package com.renvono.bluetoothbleterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.renvono.bluetoothbleterminal.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.ble.serial.GattEntry;

/** The characteristic screen's read / write picks, opened with a "listChar" list as the main screen passes it. */
@RunWith(RobolectricTestRunner.class)
public class CharacteristicScreenTest {

    static final String S1 = "0000ffe0-0000-1000-8000-00805f9b34fb", S2 = "0000fff0-0000-1000-8000-00805f9b34fb";
    static final String WRITE_ONLY = "0000ffe1-0000-1000-8000-00805f9b34fb";
    static final String NOTIFY_ONLY = "0000ffe2-0000-1000-8000-00805f9b34fb";
    static final String READ_ONLY = "0000ffe3-0000-1000-8000-00805f9b34fb";
    static final String READ_WRITE = "0000fff1-0000-1000-8000-00805f9b34fb";
    /**
     * These are the ids of the read and write checkboxes inside each row view.
     */
    static final int R_BOX = R.id.checkBoxRead, W_BOX = R.id.checkBoxWrite;

    /**
     * The screen reads its earlier choice from this file and writes to it on Save, as the tests
     * here show.
     */
    final SharedPreferences stored =
            RuntimeEnvironment.getApplication().getSharedPreferences("characteristic", Context.MODE_PRIVATE);
    Activity screen;
    ListAdapter rows;

    @Test
    public void readNeedsReadOrNotifyAndWriteNeedsWrite() {
        open();
        // Row indices follow the list in open(): 0 is service S1, 1 WRITE_ONLY, 2 NOTIFY_ONLY, 3
        // READ_ONLY, 4 service S2 and 5 READ_WRITE.
        assertFalse(pick(1, R_BOX));
        assertFalse(pick(2, W_BOX));
        assertTrue(pick(2, R_BOX));
        assertTrue(pick(1, W_BOX));
        // a refused tap on a row without the right keeps the earlier picks
        assertFalse(pick(1, R_BOX));
        assertFalse(pick(2, W_BOX));
        // The order is service, read, write: S1, with NOTIFY_ONLY as read and WRITE_ONLY as write.
        assertEquals(S1 + " " + NOTIFY_ONLY + " " + WRITE_ONLY, save("RECONNECT"));
    }

    @Test
    public void aSecondPickIsRefusedUntilTheStoredOneIsUnchecked() {
        stored.edit().putString("service", S1).putString("read_char", READ_ONLY).commit();
        open();
        // The stored read_char shows as a checked read box on its row as soon as the screen opens.
        assertTrue(box(3, R_BOX).isChecked());
        assertFalse(pick(2, R_BOX));
        assertEquals("Characteristic ALREADY Selected", ShadowToast.getTextOfLatestToast());
        // Unchecking the stored pick frees the read slot for the next tap.
        assertFalse(pick(3, R_BOX));
        assertTrue(pick(2, R_BOX));
        // No write was picked, so write_char is stored as an empty string and the result ends in a
        // space.
        assertEquals(S1 + " " + NOTIFY_ONLY + " ", save("RECONNECT"));
    }

    @Test
    public void readAndWriteMustShareAService() {
        open();
        assertTrue(pick(5, W_BOX));
        // After a write pick in S2, a read in S1 is refused because the services differ.
        assertFalse(pick(2, R_BOX));
        // READ_WRITE can fill both slots at once.
        assertTrue(pick(5, R_BOX));
        // a refused tap in the other service keeps the earlier picks
        assertFalse(pick(2, R_BOX));
        assertFalse(pick(1, W_BOX));
        assertEquals(S2 + " " + READ_WRITE + " " + READ_WRITE, save("RECONNECT"));
    }

    @Test
    public void saveWithoutPicksClearsTheChoiceAndRestartsWithNone() {
        stored.edit().putString("service", S2).putBoolean("en_mldp", true).commit();
        open();
        // With nothing picked, Save stores empty strings for all three keys, which gives two
        // spaces, and the restart text is "NONE".
        assertEquals("  ", save("NONE"));
        // A default of true makes the check fail if Save did not write en_mldp.
        assertFalse(stored.getBoolean("en_mldp", true));
    }

    void open() {
        ArrayList<GattEntry> list = new ArrayList<>(List.of(
                new GattEntry("SERVICE", S1, "PRIMARY", "", "", ""),
                new GattEntry("CHARACTERISTIC", S1, "PRIMARY", WRITE_ONLY, "WRITE_NO_RESPONSE WRITE", "DEFAULT"),
                new GattEntry("CHARACTERISTIC", S1, "PRIMARY", NOTIFY_ONLY, "NOTIFY", "DEFAULT"),
                new GattEntry("CHARACTERISTIC", S1, "PRIMARY", READ_ONLY, "READ", "DEFAULT"),
                new GattEntry("SERVICE", S2, "PRIMARY", "", "", ""),
                new GattEntry("CHARACTERISTIC", S2, "PRIMARY", READ_WRITE, "READ WRITE", "DEFAULT")));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NavCharacteristicActivity.class)
                .putParcelableArrayListExtra("listChar", list);
        screen = Robolectric.buildActivity(NavCharacteristicActivity.class, intent).setup().get();
        // box() asks this adapter for a new view on every call, so the checked state seen there
        // comes from what the adapter keeps, not from a view held earlier.
        rows = ((ListView) screen.findViewById(R.id.listViewCharac)).getAdapter();
    }

    CheckBox box(int row, int id) {
        return rows.getView(row, null, null).findViewById(id);
    }

    /** Taps the row's box and tells whether it stays checked. */
    boolean pick(int row, int id) {
        CheckBox box = box(row, id);
        box.performClick();
        // Idling runs anything the click posted to the main thread before isChecked is read.
        shadowOf(Looper.getMainLooper()).idle();
        return box.isChecked();
    }

    /** Presses Save, checks the restart of the main screen and gives the stored service, read and write. */
    String save(String restartText) {
        screen.findViewById(R.id.buttonSave).performClick();
        Intent restart = shadowOf(screen).getNextStartedActivity();
        // Save restarts MainActivity, and the extra text tells it what to do next.
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(restartText, restart.getStringExtra(Intent.EXTRA_TEXT));
        // The "-" default shows a missing key as a dash, which is distinct from an empty stored
        // value.
        return stored.getString("service", "-") + " " + stored.getString("read_char", "-") + " "
                + stored.getString("write_char", "-");
    }
}
