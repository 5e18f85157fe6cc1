/*
 * Scans for Bluetooth LE devices for five seconds at a time and lets the user pick one. A search
 * tap broadcasts a state change, clears the list, starts a legacy LE scan, and animates a progress
 * bar. The scan callback gathers unique devices into foundDevices, and a delayed stop then shows
 * them as list rows. Tapping a row saves that device's name and MAC to the "bledevice" preferences
 * and resets the "characteristic" preferences. onCreateView must set up the handler, adapter,
 * prefs and views before any scan starts, and the paused flag keeps late scan results from
 * updating the views.
 */
package com.renvono.bluetoothbleterminal.Fraqment.Nav;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ble.serial.SerialBleManager;

import com.renvono.bluetoothbleterminal.free.R;
import com.renvono.bluetoothbleterminal.theme.ThemeHelper;

import java.util.ArrayList;

public class NavSearchActivityFragment extends Fragment {

    private final String logTag = NavSearchActivityFragment.class.getSimpleName();
    com.google.firebase.crashlytics.FirebaseCrashlytics crashlytics;

    SharedPreferences prefs;
    TextView bleInfoText;
    Button searchButton;
    ListView deviceList;
    ProgressBar progressBar;
    /**
     * Holds the return value of startLeScan while a scan runs; the delayed stop and the else
     * branch of scanLeDevice set it back to false.
     */
    boolean scanning = false;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Shared by the scan callback, showFoundDevices and the row click handler; row positions index
     * this list directly, since rows are built from it in the same order.
     */
    private ArrayList<BluetoothDevice> foundDevices = new ArrayList<BluetoothDevice>();
    Handler handler;
    // Status
    TextView statusText;
    LocationManager locationManager;
    boolean hasLocationPermission = false;
    LinearLayout locationWarning;
    Button enableLocationButton;
    boolean gpsEnabled = false;
    LinearLayout gpsWarning;
    // Counter for progressbar
    int progressTicks = 0;

    /**
     * Keeps the Crashlytics instance so the catch blocks can attach a log line before recording an
     * exception.
     */
    public NavSearchActivityFragment() {
        // We need this for firebase crashlytics
        this.crashlytics = com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance();
    }

    /**
     * Android's BluetoothDevice equality compares addresses, so a device that advertises many
     * times during a scan is stored once.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    if (!foundDevices.contains(device)) {
                        foundDevices.add(device);
                    }
                }
            };

    /**
     * Does nothing when no devices were found, so the list stays empty from the adapter reset done
     * before the scan.
     */
    private void showFoundDevices() {
        if ((null != foundDevices) && (foundDevices.size() > 0)) {
            ArrayList<SpannableStringBuilder> lst = new ArrayList<SpannableStringBuilder>();
            for (BluetoothDevice dev : foundDevices) {
                String name;
                if (null != dev.getName()) {
                    name = "Name: " + dev.getName().toString() + "\nMac: " + dev.getAddress().toString();
                } else {
                    name = "Name: " + "Unknown" + "\nMac: " + dev.getAddress().toString();
                }

                ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.BLACK);
                // Theme mode 1 gets white text; every other mode keeps black.
                if (ThemeHelper.getThemeMode()==1) {
                    fgcspan = new ForegroundColorSpan(Color.WHITE);
                }
                SpannableStringBuilder sb = new SpannableStringBuilder(name);
                // The span covers the whole two-line label, from the "Name:" line through the end
                // of the MAC line.
                sb.setSpan(fgcspan, 0, name.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                lst.add(sb);
            }

            ArrayAdapter<SpannableStringBuilder> adapter =
                    new ArrayAdapter<SpannableStringBuilder>(requireContext(),
                            android.R.layout.simple_list_item_1, lst);
            deviceList.setAdapter(adapter);
        }
    }

    private void requestLocationPermission() {
        // Request code 110 identifies this request in the activity's permission-result callback.
        ActivityCompat.requestPermissions(this.requireActivity(), new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 110);
    }

    /**
     * With true, schedules a stop 5000 ms ahead and then starts the scan; with false, stops at
     * once without touching the list.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            /*
             Stops scanning after 5 seconds.
            */
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        scanning = false;
                        bluetoothAdapter.stopLeScan(leScanCallback);
                        // Skips the list and status updates once the fragment has paused, so a
                        // timer that fires while the fragment is off screen leaves its views
                        // alone.
                        if (!paused) {
                            showFoundDevices();
                            statusText.setText(getString(R.string.txt5_activity_search_blenav));
                        }
                    } catch (Exception ex) {
                        String msg = (ex.getMessage()==null) ? "NavSearchActivityFragment scanLeDevice" : ex.getMessage();
                        Log.e(logTag, msg);
                        crashlytics.log("E/NavSearchActivityFragment: NavSearchActivityFragment scanLeDevice");
                        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                }
            }, 5000);

            statusText.setText(getString(R.string.txt4_activity_search_blenav));
            // Scan results arrive through leScanCallback and accumulate until the delayed runnable
            // stops the scan.
            scanning = bluetoothAdapter.startLeScan(leScanCallback);
        } else {
            scanning = false;
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    /**
     * Sends a local broadcast on SerialBleManager's action with the state under "extra_state" and
     * the raw bytes under "extra_msg"; the search button uses state 20 with an empty payload.
     */
    private void sendStateBroadcast(Integer state, byte[] aMsg) {
        Intent intent = new Intent(SerialBleManager.BROADCAST_ACTION);
        intent.putExtra("extra_state", state);
        intent.putExtra("extra_msg", aMsg);
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent);
    }

    /**
     * True between onPause and the next onCreateView or search tap; read by the delayed scan stop.
     */
    boolean paused = false;

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        // Stop scanning if necessary
        if (scanning) {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_nav_search, container,
                false);
        // A new view is being built, so results from this point on may be shown again.
        paused = false;

        // Set up the user interface.
        bleInfoText = rootView.findViewById(R.id.textviewBLE);
        statusText = rootView.findViewById(R.id.textViewSearchStatus);
        searchButton = rootView.findViewById(R.id.buttonSearchBLE);
        deviceList = rootView.findViewById(R.id.listviewBLEfound);
        locationWarning = rootView.findViewById(R.id.llLocationWarning);
        enableLocationButton = rootView.findViewById(R.id.buttonEnLOCATION);
        gpsWarning = rootView.findViewById(R.id.llGPSWarning);
        progressBar = rootView.findViewById(R.id.progressBarSearch);
        // A handler built here uses the main thread's looper, so the delayed stop runs on the UI
        // thread and may update the views.
        handler = new Handler();

        // Initializes Bluetooth adapter.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        searchButton.setEnabled(false);
        // The location warning stays visible until fine location is granted or the user taps the
        // enable button.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            hasLocationPermission = true;
        }

        if (!hasLocationPermission) {
            locationWarning.setVisibility(View.VISIBLE);
        } else {
            locationWarning.setVisibility(View.GONE);
        }

        // Setup enable button
        enableLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request location permissions
                requestLocationPermission();

                // Hide warning
                locationWarning.setVisibility(View.GONE);
                // The button is enabled as soon as the request is made, before the user answers
                // the dialog.
                searchButton.setEnabled(true);
            }
        });

        // Check if GPS is enabled
        locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        // If there is no location service, gpsEnabled stays false and the GPS warning is shown.
        if (null!=locationManager) {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }

        // Hide/Show GPS warning
        if (gpsEnabled) {
            gpsWarning.setVisibility(View.GONE);
        } else {
            gpsWarning.setVisibility(View.VISIBLE);
        }

        // Enable search button.
        searchButton.setEnabled(true);

        // Checks if Bluetooth is supported on the device.
        if (bluetoothAdapter == null) {
            // Without an adapter, neither click listener is attached, so the search button and
            // list do nothing.
            statusText.setText(getString(R.string.txt7_activity_search_blenav));
        } else {
            prefs = getActivity().getSharedPreferences("bledevice", Context.MODE_PRIVATE);
            // Reads the last selected device saved by the row click handler; empty defaults give
            // blank name and MAC lines.
            String name = prefs.getString("ble_name", "");
            String mac  = prefs.getString("ble_mac",  "");

            String txt = getString(R.string.txt1_activity_search_blenav) +
                    "\n  " + getString(R.string.txt2_activity_search_blenav) + " " + name +
                    "\n  " + getString(R.string.txt3_activity_search_blenav) + " " + mac;
            bleInfoText.setText(txt);

            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The state broadcast goes out before the scan starts so listeners learn of
                    // the search first.
                    sendStateBroadcast(20, new byte[0]);
                    progressTicks = 0;
                    paused = false;
                    // The max of 5 matches the five one-second ticks of the timer and the 5000 ms
                    // scan stop.
                    progressBar.setMax(5);
                    // Ticks fire at about 0, 1, 2, 3 and 4 seconds and set progress 0 to 4 through
                    // the post-increment; onFinish then sets the last step, 5.
                    new CountDownTimer(5000,1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            progressBar.setProgress(progressTicks++);
                        }
                        @Override
                        public void onFinish() {
                            progressBar.setProgress(5);
                        }
                    }.start();
                    // Clearing the adapter and the list together keeps row positions in step with
                    // foundDevices for the new scan.
                    deviceList.setAdapter(null);
                    foundDevices.clear();
                    scanLeDevice(true);
                }
            });

            deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // Rows exist only after showFoundDevices built them from this list, so the
                    // position is a valid index into it.
                    BluetoothDevice dev = foundDevices.get(position);
                    if (null != dev) {
                        SharedPreferences.Editor editor = prefs.edit();
                        String mac = dev.getAddress().toString();
                        String name = "Unknown";
                        if (null != dev.getName()) {
                            name = dev.getName().toString();
                        }
                        // Saved under the same keys that onCreateView reads, so the choice is
                        // shown again when the view is rebuilt.
                        editor.putString("ble_mac", mac).apply();
                        editor.putString("ble_name", name).apply();

                        String txt = getString(R.string.txt1_activity_search_blenav) +
                                "\n  " + getString(R.string.txt2_activity_search_blenav) + " " + name +
                                "\n  " + getString(R.string.txt3_activity_search_blenav) + " " + mac;
                        bleInfoText.setText(txt);

                        try {
                            // Clears the MLDP flag and the stored service and read/write
                            // characteristics so settings made for the previous device don't carry
                            // over to the new one.
                            SharedPreferences characteristicPrefs = requireActivity().getSharedPreferences("characteristic", Context.MODE_PRIVATE);
                            SharedPreferences.Editor characteristicEditor = characteristicPrefs.edit();
                            characteristicEditor.putBoolean("en_mldp", false).apply();
                            characteristicEditor.putString("service", "").apply();
                            characteristicEditor.putString("read_char", "").apply();
                            characteristicEditor.putString("write_char", "").apply();
                        } catch (Exception ex) {
                            // Falls back to a fixed text because the exception message may be null
                            // and Log.e would be given nothing to show.
                            String msg = (ex.getMessage()==null) ? "NavSearchActivityFragment UpdateList" : ex.getMessage();
                            Log.e(logTag, msg);
                            crashlytics.log("E/NavSearchActivityFragment: NavSearchActivityFragment UpdateList");
                            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                    }
                }
            });
        }
        return rootView;
    }
}
