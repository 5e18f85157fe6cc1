/*
 * Lets the user choose which listed GATT entry is read from and which is written to, and saves
 * that choice. onCreate takes the entry list and a flag from the host activity's intent.
 * onCreateView then shows the service, read and write UUIDs stored in the "characteristic"
 * preferences, builds a CharacteristicAdapter with entries matching those UUIDs already ticked,
 * and wires the save button. The adapter's checkbox handlers keep selectedReadChar,
 * selectedWriteChar and the per-position flag arrays in step, and the save handler reads only
 * those two selections. Saving writes the preferences and starts MainActivity with a RECONNECT or
 * NONE text extra, and every pause sends a local broadcast.
 */
package com.renvono.bluetoothbleterminal.Fraqment.Nav;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ble.serial.GattEntry;
import app.ble.serial.SerialBleManager;

import com.renvono.bluetoothbleterminal.MainActivity;
import com.renvono.bluetoothbleterminal.free.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * This class for change old characteristics.
 */
public class NavCharacteristicActivityFragment extends Fragment {

    ListView listView;
    TextView oldServiceText;
    TextView oldReadText;
    TextView oldWriteText;
    Button saveButton;
    /**
     * Entries from the host intent's "listChar" extra. This is null when the extra is absent, and
     * then no adapter is attached to the list.
     */
    ArrayList<GattEntry> characteristics = null;
    SharedPreferences prefs;
    /**
     * Read from the "MLDP" extra and false when absent. Saving writes en_mldp as false regardless
     * of this value.
     */
    boolean mldpEnabled;
    /**
     * Holds the selection state that the save handler reads. It is created in onCreateView.
     */
    CharacteristicAdapter adapter;
    private final String logTag = NavCharacteristicActivityFragment.class.getSimpleName();
    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    ///---------------------------------------------------------------------------------------------
    ///--------------------------------------intent msg Extra---------------------------------------
    ///---------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle intentExtras) {
        super.onCreate(intentExtras);

        // getActivity() is null when the fragment is not attached, so requireNonNull throws a
        // NullPointerException at this point instead of failing later.
        Intent intent = Objects.requireNonNull(getActivity()).getIntent();
        characteristics = intent.getParcelableArrayListExtra("listChar");
        mldpEnabled = intent.getBooleanExtra("MLDP", false);
    }

    ///---------------------------------------------------------------------------------------------
    ///-----------------------------------------onCreateFragment------------------------------------
    ///---------------------------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_nav_characteristic, container, false);

        listView = rootView.findViewById(R.id.listViewCharac);
        saveButton = rootView.findViewById(R.id.buttonSave);
        oldServiceText = rootView.findViewById(R.id.textViewOldService);
        oldReadText = rootView.findViewById(R.id.textViewOldRead);
        oldWriteText = rootView.findViewById(R.id.textViewOldWrite);

        Activity activity = getActivity();
        Objects.requireNonNull(activity);
        // Private preference file shared with the save handler below. Its keys are service,
        // read_char and write_char, and each is read as the empty string when it was never saved.
        prefs = activity.getSharedPreferences("characteristic", Context.MODE_PRIVATE);
        String savedServiceUUID = prefs.getString("service", "");
        oldServiceText.setText(" Service: " + savedServiceUUID);
        String savedCharacteristicUUID = prefs.getString("read_char", "");
        oldReadText.setText(" Read: " + savedCharacteristicUUID);
        String savedCharacteristicWUUID = prefs.getString("write_char", "");
        oldWriteText.setText(" Write: " + savedCharacteristicWUUID);

        adapter = new CharacteristicAdapter(getContext());

        // One-element array used as a mutable running index. It equals each entry's adapter
        // position because entries are added in loop order, service entries included.
        final int[] count = {0};
        if (characteristics != null) {
            if (characteristics.size() > 0) {
                // Both flag arrays are resized to exactly one slot per entry, replacing the
                // 100-slot arrays the constructor made, so getView can index them by position.
                adapter.readSelected = new boolean[characteristics.size()];
                adapter.writeSelected = new boolean[characteristics.size()];
                for (GattEntry characteristic : characteristics) {
                    // An entry matching the saved read UUID is pre-ticked. If several entries
                    // share that UUID, each gets its flag set, but selectedReadChar ends as the
                    // last one; for example, saved read_char "X" at positions 2 and 5 sets both
                    // flags and selects position 5.
                    if (characteristic.charUuid.equals(savedCharacteristicUUID) &&
                            characteristic.charUuid != "" && savedCharacteristicUUID != "") {
                        adapter.readSelected[count[0]] = true;
                        adapter.selectedReadChar = characteristic;
                    }
                    // Same matching for the write UUID. Because an empty saved value is excluded,
                    // a cleared preference leaves no write box ticked.
                    if (characteristic.charUuid.equals(savedCharacteristicWUUID) &&
                            !characteristic.charUuid.equals("") && !savedCharacteristicWUUID.equals("")) {
                        adapter.writeSelected[count[0]] = true;
                        adapter.selectedWriteChar = characteristic;
                    }

                    adapter.add(characteristic);
                    count[0]++;
                }

                // The adapter is attached only when there is at least one entry. With a null or
                // empty list the adapter stays empty, so the save handler below does nothing.
                listView.setAdapter(adapter);
            }
        }

        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Nothing is saved when no entries were shown.
                    if (adapter != null && adapter.getCount() > 0) {
                        String serviceUUID = "";
                        String readCharUUID = "";
                        String writeCharUUID ="";
                        // The service UUID comes from whichever selection is set, and when both
                        // are set the write selection's service wins. The checkbox handlers refuse
                        // a pick in a different service from the other pick, but entries
                        // pre-ticked from preferences are not compared with each other.
                        if(adapter.selectedReadChar!=null) {
                            serviceUUID = adapter.selectedReadChar.serviceUuid;
                            readCharUUID = adapter.selectedReadChar.charUuid;
                        }
                        if(adapter.selectedWriteChar!=null){
                            serviceUUID = adapter.selectedWriteChar.serviceUuid;
                            writeCharUUID = adapter.selectedWriteChar.charUuid;
                        }

                        SharedPreferences.Editor editor = prefs.edit();
                        //check service
                        if (serviceUUID != null && !serviceUUID.equals("")) {

                            // Each apply() commits the editor's pending edits asynchronously. The
                            // same editor stays usable, so each later put is committed by its own
                            // apply().
                            editor.putString("service", serviceUUID).apply();
                            //check characteristic - enable/disable
                            if (readCharUUID != null) {
                                // The literal "NONE" is stored as an empty string, the same as a
                                // missing pick. Example: read picked as "A" with no write pick
                                // gives read_char "A" and write_char "".
                                if (!readCharUUID.equals("NONE"))
                                    editor.putString("read_char", readCharUUID).apply();
                                else editor.putString("read_char", "").apply();
                            } else editor.putString("read_char", "").apply();

                            if (writeCharUUID != null) {
                                if (!writeCharUUID.equals("NONE"))
                                    editor.putString("write_char", writeCharUUID).apply();
                                else editor.putString("write_char", "").apply();
                            } else editor.putString("write_char", "").apply();

                            oldReadText.setText(" Read: " + readCharUUID);
                            oldWriteText.setText(" Write: " + writeCharUUID);

                            // MainActivity receives the action word in EXTRA_TEXT: "RECONNECT"
                            // after a valid selection, "NONE" after clearing.
                            Intent intent = new Intent(getActivity(), MainActivity.class)
                                    .putExtra(Intent.EXTRA_TEXT, "RECONNECT");
                            startActivity(intent);
                        } else {
                            editor.putString("service", "").apply();
                            editor.putString("read_char", "").apply();
                            editor.putString("write_char", "").apply();

                            Intent intent = new Intent(getActivity(), MainActivity.class)
                                    .putExtra(Intent.EXTRA_TEXT, "NONE");
                            startActivity(intent);
                        }
                        // Runs on both branches, after the activity start has been requested.
                        editor.putBoolean("en_mldp", false).apply();
                    }
                } catch (Exception ex) {
                    String error = ex.getMessage() == null ? "oButtonSave.setOnClickListener4" : ex.getMessage();
                    Log.e(logTag, error);
                    crashlytics.log("E/" + logTag + ": " + "oButtonSave.setOnClickListener4");
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
        });
        return rootView;
    }

    ///---------------------------------------------------------------------------------------------
    ///----------------------------------------ListViewAdaper---------------------------------------
    ///---------------------------------------------------------------------------------------------
    public class CharacteristicAdapter extends ArrayAdapter {
        private Context context;
        /**
         * This is the same list reference handed to ArrayAdapter, so add() appends here, and
         * getCount and getItem read the same entries.
         */
        private List<GattEntry> items;
        private LayoutInflater inflater;
        /**
         * The current picks. A second pick of the same kind is refused while one is set.
         */
        public GattEntry selectedReadChar = null;
        public GattEntry selectedWriteChar = null;
        /**
         * Per-position tick flags that let getView restore checkbox state, because rows are
         * rebuilt from scratch on each call.
         */
        public boolean[] readSelected;
        public boolean[] writeSelected;

        public CharacteristicAdapter(Context context) {
            this(context, new ArrayList<GattEntry>());
        }

        public CharacteristicAdapter(Context context, List<GattEntry> items) {
            super(context, 0, items);
            this.context = context;
            this.items = items;
            this.inflater = LayoutInflater.from(context);
            // Starts with room for 100 positions. onCreateView replaces both arrays with ones
            // sized to the entry list before any items are added.
            this.readSelected = new boolean[100];
            this.writeSelected = new boolean[100];
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Returned unchanged if an exception is thrown before a row is inflated.
            View layout = convertView;
            try {
                // A new row is inflated on every call instead of reusing convertView, so all
                // checkbox and colour state is rebuilt from the flag arrays, and the listeners are
                // bound to this position.
                final GattEntry item = items.get(position);

                // Entries whose entryType contains "SERVICE" get a plain text row with no
                // checkboxes.
                if (item.entryType.contains("SERVICE")) {
                    layout = inflater.inflate(R.layout.layoutservice, parent, false);

                    TextView textView = layout.findViewById(R.id.texLayoutService);
                    textView.setText("SERVICE" +
                            "\nUUID: " + item.serviceUuid +
                            "\nTYPE: " + item.serviceType);
                } else {
                    layout = inflater.inflate(R.layout.layoutcharacteristic, parent, false);

                    final TextView textView = layout.findViewById(R.id.texLayoutChar);
                    final CheckBox readBox = layout.findViewById(R.id.checkBoxRead);
                    final CheckBox writeBox = layout.findViewById(R.id.checkBoxWrite);

                    // Orange marks a read pick and green a write pick. When both flags are set,
                    // green is applied second and is the colour shown.
                    if (readSelected[position]) {
                        readBox.setChecked(readSelected[position]);
                        textView.setBackgroundResource(R.color.colorOrange);
                    }

                    if (writeSelected[position]) {
                        writeBox.setChecked(writeSelected[position]);
                        textView.setBackgroundResource(R.color.colorGreen);
                    }

                    // A CheckBox toggles its checked state before calling the click listener, so
                    // isChecked() below reports the new state.
                    readBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GattEntry selecetedCharac = (GattEntry) getItem(position);
                            // An entry can be read when its properties contain READ or NOTIFY, or
                            // are empty. Any other entry is unticked and released.
                            if (selecetedCharac.properties.contains("READ") || selecetedCharac.properties.contains("NOTIFY")
                                    || selecetedCharac.properties.equals("")) {
                                if (selectedWriteChar != null){
                                    // Rejects a read pick in a different service from the current
                                    // write pick. Example: with a write pick in service S1,
                                    // tapping read on an entry in S2 unticks the box, clears the
                                    // flag and selects nothing.
                                    if (!selectedWriteChar.serviceUuid.equals(selecetedCharac.serviceUuid)) {
                                        if (selectedReadChar == selecetedCharac) selectedReadChar = null;
                                        readBox.setChecked(false);
                                        readSelected[position]=false;
                                        return;
                                    }
                                }
                                if (readBox.isChecked()) {
                                    // Only one read pick is allowed at a time. A second tick is
                                    // undone and a toast is shown, leaving the first pick in
                                    // place.
                                    if (selectedReadChar == null) {
                                        textView.setBackgroundResource(R.color.colorOrange);
                                        selectedReadChar = selecetedCharac;
                                        readSelected[position] = true;
                                    } else {
                                        readBox.setChecked(false);
                                        Toast.makeText(getContext(), "Characteristic ALREADY Selected", Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    // Unticking clears the background to transparent and releases
                                    // the read pick.
                                    textView.setBackgroundColor(Color.TRANSPARENT);
                                    selectedReadChar = null;
                                    readSelected[position] = false;
                                }
                            } else {
                                if (selectedReadChar == selecetedCharac) selectedReadChar = null;
                                readBox.setChecked(false);
                                readSelected[position] = false;
                            }
                        }
                    });

                    writeBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GattEntry selecetedCharac = (GattEntry) getItem(position);
                            // An entry can be written when its properties contain WRITE or are
                            // empty.
                            if (selecetedCharac.properties.contains("WRITE") || selecetedCharac.properties.equals("")) {
                                if (selectedReadChar != null){
                                    // Mirrors the read handler: a write pick must share the read
                                    // pick's service.
                                    if(!selectedReadChar.serviceUuid.equals(selecetedCharac.serviceUuid)){
                                        if (selectedWriteChar == selecetedCharac) selectedWriteChar = null;
                                        writeBox.setChecked(false);
                                        writeSelected[position]=false;
                                        return;
                                    }
                                }
                                if (writeBox.isChecked()) {
                                    // Only one write pick is allowed at a time. A second tick is
                                    // undone and a toast is shown.
                                    if (selectedWriteChar == null) {
                                        textView.setBackgroundResource(R.color.colorGreen);
                                        selectedWriteChar = selecetedCharac;
                                        writeSelected[position] = true;
                                    } else {
                                        writeBox.setChecked(false);
                                        Toast.makeText(getContext(), "Characteristic ALREADY Selected", Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    textView.setBackgroundColor(Color.TRANSPARENT);
                                    selectedWriteChar = null;
                                    writeSelected[position] = false;
                                }
                            } else {
                                if (selectedWriteChar == selecetedCharac) selectedWriteChar = null;
                                writeBox.setChecked(false);
                                writeSelected[position] = false;
                            }
                        }
                    });

                    // Set after the listeners are bound. It shows the UUID, the properties string
                    // and the type.
                    textView.setText("CHARACTERISTIC" +
                            "\nUUID: " + item.charUuid +
                            "\nPROPERTIES: " + item.properties +
                            "\nTYPE: " + item.charType);
                }
            } catch (Exception ex) {
                String message = ex.getMessage() == null ? "NavCharacteristicActivityFragment getView" : ex.getMessage();
                Log.e(logTag, message);
                crashlytics.log("E/" + logTag + ": " + "NavCharacteristicActivityFragment getView");
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
            return layout;
        }

        @Override
        public int getCount() {
            // The count comes from the backing list and includes service rows.
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id.
            return position;
        }
    }

    /**
     * Broadcasts a state with its message bytes.
     */
    private void broadcastState(Integer state, byte[] byteArray) {
        // Sends a local broadcast on SerialBleManager.BROADCAST_ACTION with the state under
        // "extra_state" and the bytes under "extra_msg". Only receivers registered through
        // LocalBroadcastManager in this process get it, and requireNonNull throws if the fragment
        // has no context.
        Intent intent = new Intent(SerialBleManager.BROADCAST_ACTION);
        intent.putExtra("extra_state", state);
        intent.putExtra("extra_msg", byteArray);
        LocalBroadcastManager.getInstance(Objects.requireNonNull(getContext())).sendBroadcast(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sends state 11 with the single byte 11 each time the fragment pauses, for example when
        // the save handler starts MainActivity.
        broadcastState(11, new byte[]{11});
    }
}
