/*
 * Runs the main BLE terminal screen. It loads the saved device, shortcut and settings preferences,
 * wires the buttons, and sends each connect, send, read, bond, log and clear action to one of two
 * channels: the bleManager of a bound BluetoothBLEService, or a local SerialBleManager, chosen
 * once by the autoBindService setting. Most actions call both channels behind null checks, so
 * whichever one exists does the work. Results come back as local broadcasts that localReceiver
 * decodes by an integer "extra_state" and a byte payload, then it updates buttons, status labels
 * and the receive log. On bind, serviceConnection restores the service's state, stored log and
 * bond status, and adapterStateReceiver enables or disables controls as Bluetooth turns on or off.
 */
package com.renvono.bluetoothbleterminal.Fraqment;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.ble.serial.GattEntry;
import app.ble.serial.SerialBleManager;
import app.storage.StorageUtils;
import com.renvono.bluetoothbleterminal.NavCharacteristicActivity;
import com.renvono.bluetoothbleterminal.NavSearchActivity;
import com.renvono.bluetoothbleterminal.Service.BluetoothBLEService;
import com.renvono.bluetoothbleterminal.theme.ThemeHelper;
import com.renvono.bluetoothbleterminal.free.R;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import util.hex.HexUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The lifecycle order matters here: onCreateView runs loadSettings, which sets autoBindService
 * before onStart unboxes it to decide whether to bind. After that, only one of bluetoothService
 * and bleConnection is ever non-null for this fragment.
 */
public class MainFragment extends Fragment {

    private final String TAG = MainFragment.class.getSimpleName();

    /**
     * Used for breadcrumb logs. The catch blocks call FirebaseCrashlytics.getInstance() again to
     * record exceptions, which returns the same default instance.
     */
    com.google.firebase.crashlytics.FirebaseCrashlytics crashlytics = com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance();
    /**
     * Example: after the second counted opening the ad view is hidden on the next bind or on onResume.
     */
    int adHideServiceCount = 2; // Number of ad openings after which the ad view is hidden
    boolean isRecording = false; // Used to determine if is recording logs to file
    /**
     * Flipped by hideToggleButton. False means the connection controls in hideBlueLayout are shown
     * and the arrow points up.
     */
    boolean isBlueHidden=false; // State of the connection control section .. default visible

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. It stays null on the local
     * path, so every call through it is guarded by a null check.
     */
    BluetoothBLEService bluetoothService;//Refer to running ble service
    /**
     * Created in onCreateView only when autoBindService is false. On the service path it stays
     * null, so each paired "if(bleConnection!=null)" block runs only on the local path.
     */
    SerialBleManager bleConnection;


    //Data holders
    ArrayList<BluetoothDevice> discoveredDevices=new ArrayList<>();
    /**
     * Stays null if the system BluetoothManager is unavailable. The enable check in onCreateView
     * skips it in that case, and the on/off click catches any exception from using it.
     */
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * Read from the "bledevice" preferences, where an empty string means no device was chosen. It
     * is the connect and bond target unless useMacAddress selects settingsMac instead.
     */
    String selectedMac;
    String selectedName;
    /**
     * Cached copies of the saved service and characteristic UUIDs. applyCharacteristicSettings
     * reloads them from characteristicPrefs before each use, so these fields can go stale without
     * harm.
     */
    String serviceUuid,readCharUuid,writeCharUuid;


    /**
     * txColor and rxColor choose the span colour in handleReadMessage: "RED", "GREEN", "BLU",
     * "YELLOW" and "ORANGE" are recognised, and any other value keeps the theme's default black or
     * white. settingsMac is the alternative target used when useMacAddress is true.
     */
    String txColor,rxColor,protocol,pairingKey,settingsMac;
    /**
     * These are boxed Booleans. autoBindService, showCharEnabled and debugEnabled stay null until
     * loadSettings runs, so unboxing them earlier would throw. isBonded is kept in step by the
     * bond broadcasts and by the bind callback, and it decides whether the bond button bonds or
     * unbonds.
     */
    Boolean autoBindService,showCharEnabled,clearAfterSend =false,debugEnabled,isBonded =false;
    /**
     * displayMode decides whether the send box is sent as text or parsed as comma-separated hex.
     * dataFormat other than "NONE" moves the colour span past the direction marker. txBreak is
     * mapped to lineEnding, and rxBreak is passed to the channel as its receive line ending.
     */
    String displayMode,dataFormat,txBreak,rxBreak;

    // Layout Views
    Button charButton,serialServiceButton;
    Button searchButton;
    Button connectButton;
    Button sendButton,shortcutButton1,shortcutButton2,shortcutButton3,shortcutButton4;
    Button readButton;
    Button bleOnOffButton,bondButton;

    ImageView bluetoothIcon, hideToggleButton;
    LinearLayout hideBlueLayout;
    FloatingActionButton recordButton;
    AdView adView;
    ScrollView receiveScroll;

    TextView receiveText;
    TextView sendInput;
    TextView selectedDeviceText;
    TextView statusText;
    TextView serviceText;
    TextView readText,writeText,bondStatusText;
    /**
     * When true, connect, bond and the selected-device label use settingsMac from the settings
     * screen instead of the device picked in the search screen.
     */
    boolean useMacAddress=false;
    /**
     * When true, each append scrolls the receive view to the bottom.
     */
    boolean autoScroll=true;

    /**
     * Holds the "service", "read_char", "write_char" and "en_mldp" keys. The serial service button
     * writes to it and applyCharacteristicSettings reads it.
     */
    SharedPreferences characteristicPrefs;
    //Shortcut
    String shortcutText1, shortcutType1;
    /**
     * Each shortcut pairs its text with a type ("ASCII", "HEX" or "JSON") that sendShortcut uses
     * to choose how the text becomes bytes. An empty text shows the button's empty-toast message
     * instead.
     */
    String shortcutText2, shortcutType2;
    String shortcutText3, shortcutType3;
    String shortcutText4, shortcutType4;
    /**
     * Derived from txBreak in loadSettings and appended to text sends. For example, "CR+LF" makes
     * sending "AT" write the four bytes A, T, CR, LF.
     */
    String lineEnding;

    /**
     * Refreshed from the "en_mldp" preference on each applyCharacteristicSettings call and passed
     * to configureCharacteristics as the last argument.
     */
    boolean enMldp=false;

    /**
     * Holds Intent.EXTRA_TEXT from the launching activity. If it contains "RECONNECT", the first
     * bind that finds the channel idle toggles the connection once and then empties this field so
     * later binds do not repeat it.
     */
    String intentText="";

    /**
     * Set true by the state-6 broadcast, or read from the service when it is connected. It is sent
     * to NavCharacteristicActivity as the "MLDP" extra and decides whether the serial service
     * button is enabled after a bind.
     */
    boolean mldpEnabled=false;

    /**
     * Drives the record button. It is restored from the service on bind and reset in onPause.
     */
    boolean isLogging=false;

    /**
     * Clear empties the on-screen text and also each channel's stored log. Clearing the stored log
     * keeps onServiceConnected from replaying the old lines on the next bind.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_clear) {
            receiveText.setText("");
            if(bluetoothService!=null) {
                bluetoothService.bleManager.clearLog();
            }
            if(bleConnection!=null){
                bleConnection.clearLog();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The ad is paused only when a network is reported. This matches the check used before
        // resume and destroy.
        if (isNetworkAvailable()) {
            if(adView!=null){
                adView.pause();
            }
        }
        super.onPause();
        // Only the local channel is torn down on pause. On the service path the receivers stay
        // registered, so broadcasts keep updating this fragment while it is paused.
        if (bleConnection != null){
            bleConnection.releaseConnection();
            // Unregistering a receiver that is not registered throws IllegalArgumentException. The
            // empty catch absorbs it, for example after a second pause.
            try {
                requireContext().unregisterReceiver(adapterStateReceiver);
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(localReceiver);
            } catch (Exception ignored){}

            // Update view to default
            bluetoothIcon.setImageResource(R.drawable.ic_bluetooth_r);
            statusText.setText(getString(R.string.blue_text_status_discon));
            sendButton.setEnabled(false);
            readButton.setEnabled(false);
            charButton.setEnabled(false);
            serialServiceButton.setEnabled(false);
            connectButton.setBackground(androidx.core.content.ContextCompat.getDrawable(requireContext(), R.drawable.bkg_button_states));
            connectButton.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(),R.color.colorWhite));
            connectButton.setText(getString(R.string.blue_button_connect));

            //Reset GUI for recording
            recordButton.setColorNormalResId(R.color.colorWhite);
            recordButton.setIcon(R.drawable.rec_start);
            isLogging=false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The local connection's receivers that onPause released are set up again
        if (bleConnection != null && !bleConnection.initialized) {
            // The initialized flag is false after releaseConnection, so this block runs once per
            // pause/resume cycle on the local path and never on the service path, where
            // bleConnection is null.
            bleConnection.initialize(getContext());
            requireContext().registerReceiver(adapterStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getContext()).registerReceiver(localReceiver,new IntentFilter(SerialBleManager.BROADCAST_ACTION));
        }
        // The ad only resumes with a network. Once the bound service's cycleCount has reached
        // adHideServiceCount, the banner is hidden again here as well as on bind.
        if (isNetworkAvailable()) {
            if(adView!=null){
                adView.resume();
            }
            if(bluetoothService!=null && bluetoothService.cycleCount>=adHideServiceCount){
                adView.setVisibility(View.GONE);
                // This cast expects the record button's parent layout to use margin-based layout
                // params. The new bottom margin of 10 takes the place of the space the banner
                // used.
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) recordButton.getLayoutParams();
                params.setMargins(0,0,0,10);
            }
        }

    }
    // Starts and binds to the service if enabled
    @Override
    public void onStart() {
        super.onStart();
        // Binding happens on each onStart call and is undone in onDestroy.
        if(autoBindService){
            startAndBindService();
        }
        // The banner space is kept only when a network is reported, so no empty ad area is shown
        // offline.
        if (isNetworkAvailable()) {
            adView.setVisibility(View.VISIBLE);
        }else {
            adView.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The order here matters: views must be found before loadSettings sets hints and
        // visibility, and loadSettings must run before the local channel is created, because it
        // sets autoBindService.
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        // Without this call the fragment would not receive the clear action in
        // onOptionsItemSelected.
        this.setHasOptionsMenu(true);
        //Get the persistent saved data
        SharedPreferences sharedPref = requireActivity().getSharedPreferences("bledevice", Context.MODE_PRIVATE);
        selectedMac = sharedPref.getString("ble_mac","");
        selectedName = sharedPref.getString("ble_name","");

        // SB Settings to be loaded from permament storage
        SharedPreferences shortcutSharedPref = requireActivity().getSharedPreferences("sb_settings", Context.MODE_PRIVATE);
        shortcutText1 = shortcutSharedPref.getString("sb_text_1", "");
        shortcutType1 = shortcutSharedPref.getString("sb_type_1", "ASCII");
        shortcutText2 = shortcutSharedPref.getString("sb_text_2", "");
        shortcutType2 = shortcutSharedPref.getString("sb_type_2", "ASCII");
        shortcutText3 = shortcutSharedPref.getString("sb_text_3", "");
        shortcutType3 = shortcutSharedPref.getString("sb_type_3", "ASCII");
        shortcutText4 = shortcutSharedPref.getString("sb_text_4", "");
        shortcutType4 = shortcutSharedPref.getString("sb_type_4", "ASCII");

        charButton=view.findViewById(R.id.buttonChar);
        serialServiceButton=view.findViewById(R.id.buttonSerialService);
        searchButton = view.findViewById(R.id.buttonSearch);
        connectButton = view.findViewById(R.id.buttonConnect);
        sendButton = view.findViewById(R.id.buttonSendCMD);
        readButton = view.findViewById(R.id.buttonReadCMD);
        bleOnOffButton = view.findViewById(R.id.buttonBleONOFF);
        bondButton = view.findViewById(R.id.buttonBond);
        bluetoothIcon = view.findViewById(R.id.imageViewBlueIconConnected);
        hideToggleButton=view.findViewById(R.id.imageButtonHideBlue);
        hideBlueLayout=view.findViewById(R.id.linearLayoutHideBlue);
        receiveScroll=view.findViewById(R.id.scrollView);
        receiveText = view.findViewById(R.id.textViewBlueReceiveData);
        sendInput = view.findViewById(R.id.editTextBlueSend);
        selectedDeviceText = view.findViewById(R.id.textViewSelectedBlue);
        statusText = view.findViewById(R.id.textViewStatusBlue);
        serviceText=view.findViewById(R.id.textViewService);
        readText=view.findViewById(R.id.textViewServiceRead);
        writeText=view.findViewById(R.id.textViewServiceWrite);
        bondStatusText=view.findViewById(R.id.textViewBondStatus);
        shortcutButton1 = view.findViewById(R.id.buttonSB1);
        shortcutButton2 = view.findViewById(R.id.buttonSB2);
        shortcutButton3 = view.findViewById(R.id.buttonSB3);
        shortcutButton4 = view.findViewById(R.id.buttonSB4);
        recordButton = view.findViewById(R.id.multiple_actions_blue);
        adView = view.findViewById(R.id.ad_view_blue);

        characteristicPrefs = getActivity().getSharedPreferences("characteristic", Context.MODE_PRIVATE);
        // Stays disabled until the state-6 broadcast reports MLDP support, or until a bind finds
        // the channel connected with mldpEnabled set.
        serialServiceButton.setEnabled(false);

        serviceUuid = characteristicPrefs.getString("service","");
        readCharUuid = characteristicPrefs.getString("read_char","");
        writeCharUuid = characteristicPrefs.getString("write_char","");

        // Load the persistent settings data
        loadSettings();

        // Register for broadcasts on BluetoothAdapter state change
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Both receivers are registered for the whole view's life. On the local path onPause
        // removes them and onResume registers them again. On the service path onDestroy removes
        // them.
        requireContext().registerReceiver(adapterStateReceiver, filter);
        //Register log broadcaster
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getContext()).registerReceiver(localReceiver,new IntentFilter(SerialBleManager.BROADCAST_ACTION));

        // Without the service a local connection is used
        if (!autoBindService){
            bleConnection=new SerialBleManager();
            bleConnection.initialize(getContext());
            applyCharacteristicSettings();
        }

        // Only the adapter reference is needed here, to read the initial on/off state and to
        // request enabling.
        BluetoothManager bluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        if(bluetoothManager!=null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }

        Intent activityIntent = getActivity().getIntent();
        // Another app or a notification can pass text such as "RECONNECT"; onServiceConnected
        // reads it later.
        if(activityIntent!=null && activityIntent.hasExtra(Intent.EXTRA_TEXT)){
            intentText = activityIntent.getStringExtra(Intent.EXTRA_TEXT);
        }

        //ADS
        List<String> testDevices = new ArrayList<>();

        testDevices.add("YOUR_TEST_DEVICE_ID_1");
        testDevices.add("YOUR_TEST_DEVICE_ID_2");

        RequestConfiguration requestConfiguration
                = new RequestConfiguration.Builder()
                .setTestDeviceIds(testDevices)
                .build();
        MobileAds.setRequestConfiguration(requestConfiguration);

        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // The listener is attached after loadAd is called. The callbacks only log, except
        // onAdOpened.
        adView.setAdListener(new AdListener(){
        @Override
            public void onAdClicked() {
            }
            @Override
            public void onAdClosed() {
                Log.i(TAG, "AD CLOSED");
            }
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                adError.getMessage();
                adError.getDomain();
                adError.getCause();
                adError.getResponseInfo();
                adError.getCode();
                // Only the error's toString reaches logcat and the Crashlytics breadcrumb.
                Log.d("Ads", adError.toString());
                crashlytics.log("E/"+TAG+"/Ads:"+adError.toString());
            }
            @Override
            public void onAdLoaded() {
                Log.i(TAG, "AD LOADED");
            }
            @Override
            public void onAdOpened() {
                // The counter lives on the service, so it outlasts this fragment while the service
                // runs. Opens are counted only while a service is bound, and the banner is hidden
                // once the count reaches adHideServiceCount.
                Log.i(TAG, "AD OPENED");
                if(bluetoothService!=null) {
                    bluetoothService.cycleCount++;
                }
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), NavSearchActivity.class));
            }
        });

        // Takes the characteristic list from whichever channel exists, then disconnects GATT
        // before opening the characteristic screen. If the list is null, GATT is still
        // disconnected but no screen opens.
        charButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<GattEntry> targetServiceCharacteristics = null;
                if( bluetoothService!=null){
                    targetServiceCharacteristics =bluetoothService.bleManager.getCharacteristics();
                }
                if(bleConnection!=null){
                    targetServiceCharacteristics=bleConnection.getCharacteristics();
                }
                if(bluetoothService!=null){
                    bluetoothService.bleManager.disconnectGatt();
                }
                if(bleConnection!=null){
                    bleConnection.disconnectGatt();
                }
                if(targetServiceCharacteristics!=null){//Open Characteristic Activity
                    Intent intentC = new Intent(getActivity(), NavCharacteristicActivity.class);
                    // The entries are copied into an ArrayList<Parcelable> because the intent
                    // extra needs that type. GattEntry must therefore implement Parcelable.
                    intentC.putParcelableArrayListExtra("listChar",
                            new ArrayList<Parcelable>(targetServiceCharacteristics));
                    intentC.putExtra("MLDP",mldpEnabled);
                    startActivity(intentC);
                }
            }
        });

        // Switches to the serial (MLDP) service. It saves en_mldp=true and empties the stored
        // UUIDs, so a later applyCharacteristicSettings keeps that choice. It then configures the
        // live channel the same way and starts service discovery again so the new setup takes
        // effect.
        serialServiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = characteristicPrefs.edit();
                // Each apply() on the same editor commits all edits made so far, so the four calls
                // together leave all four keys written.
                editor.putBoolean("en_mldp", true).apply();
                editor.putString("service", "").apply();
                editor.putString("read_char", "").apply();
                editor.putString("write_char", "").apply();
                if(bluetoothService!=null){
                    bluetoothService.bleManager.configureCharacteristics("","","",true);
                }
                if(bleConnection!=null){
                    bleConnection.configureCharacteristics("","","",true);
                }
                if(bluetoothService!=null){
                    bluetoothService.bleManager.discoverServices();
                }
                if(bleConnection!=null){
                    bleConnection.discoverServices();
                }
            }
        });


        hideToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the flag. The arrow and the layout's visibility always follow the
                // new value.
                isBlueHidden = !isBlueHidden;
                if(isBlueHidden){
                    hideToggleButton.setImageResource(R.drawable.ic_arrow_down_128x128);
                    hideBlueLayout.setVisibility(View.GONE);
                }else {
                    hideToggleButton.setImageResource(R.drawable.ic_arrow_up_128x128);
                    hideBlueLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        // The label prefers the saved name, cut to 20 characters, when MAC mode is off. For
        // example, a 25-character name shows only its first 20. In MAC mode it shows settingsMac,
        // and with no name it falls back to selectedMac. When the chosen value is empty, the
        // layout's default text stays.
        if(!selectedName.equals("") && useMacAddress==false){
            if(selectedName.length()>20){
                selectedDeviceText.setText(getString(R.string.blue_text_selected) +" " + selectedName.substring(0,20));
            }else {
                selectedDeviceText.setText(getString(R.string.blue_text_selected) +" " + selectedName);
            }
        } else if(useMacAddress){
            if(!settingsMac.equals("")){
                selectedDeviceText.setText(getString(R.string.blue_text_selected) +" " + settingsMac);
            }
        } else {
            if(!selectedMac.equals("")) {
                selectedDeviceText.setText(getString(R.string.blue_text_selected) + " " + selectedMac);
            }
        }
        // Reads the adapter's current state once so the first layout matches it. Later changes
        // arrive through adapterStateReceiver.
        boolean isBluetoothLeON=false;
        try {
            if(bluetoothAdapter!=null) {
                isBluetoothLeON = bluetoothAdapter.isEnabled();
            }
        } catch (Exception ex){
            String errorMessage = (ex.getMessage() == null) ? "MainFragment btAdapter" : ex.getMessage();
            Log.e(TAG, errorMessage);
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
            crashlytics.log("E/"+TAG+": MainFragment btAdapter");
        }
        // When Bluetooth is on, connect, search and bond are usable and the on/off button is
        // hidden. When it is off, only the on/off button shows.
        if (isBluetoothLeON) {// Init the ui
            bleOnOffButton.setText(getString(R.string.button_ble_on_main_action));
            bleOnOffButton.setTextColor(Color.GREEN);
            connectButton.setEnabled(true);
            searchButton.setEnabled(true);
            bondButton.setEnabled(true);
            bleOnOffButton.setVisibility(View.GONE);
            bondButton.setVisibility(View.VISIBLE);
        } else {
            bleOnOffButton.setText(getString(R.string.button_ble_off_main_action));
            bleOnOffButton.setTextColor(Color.RED);
            connectButton.setEnabled(false);
            searchButton.setEnabled(false);
            bondButton.setEnabled(false);
            bleOnOffButton.setVisibility(View.VISIBLE);
            bondButton.setVisibility(View.GONE);
        }

        bleOnOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vi) {
                try {
                    // Enabling is requested only when the adapter is off. The buttons are updated
                    // when adapterStateReceiver gets STATE_ON, not from this request's result.
                    boolean isBluetoothLeON = bluetoothAdapter.isEnabled();

                    if (!isBluetoothLeON) {
                        Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBluetoothIntent, 0);
                    }

                } catch (Exception ex) {
                    String errorMessage = (ex.getMessage() == null) ? "MainFragment oButtonOnBluetooth.setOnClickListener" : ex.getMessage();
                    Log.e(TAG, errorMessage);
                    com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
                    crashlytics.log("E/"+TAG+": MainFragment oButtonOnBluetooth.setOnClickListener");
                }
            }
        });

        // Bonding works only through the service channel. On the local path bluetoothService is
        // null and the click does nothing.
        bondButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    if (bluetoothService != null) {
                        // Bond and unbond run only while idle (state 4 or 0) with a target MAC.
                        if ((bluetoothService.bleManager.getState() == 4 ||
                                bluetoothService.bleManager.getState() == 0) && !(useMacAddress ? settingsMac : selectedMac).equals("")) {
                            if (bluetoothService != null) {
                                // isBonded decides the action. Bonding shows the bonding status
                                // and disables connect until a not-bonded (7) or bonded (9) state
                                // broadcast enables it again. Unbonding sets the not-bonded label
                                // right away.
                                if (!isBonded) {
                                    statusText.setText(getString(R.string.blue_text_status_bonding));
                                    connectButton.setEnabled(false);
                                    if (!useMacAddress) {
                                        bluetoothService.bleManager.bondDevice(selectedMac, pairingKey);
                                    } else {
                                        bluetoothService.bleManager.bondDevice(settingsMac, pairingKey);
                                    }
                                } else {
                                    if (!useMacAddress) {
                                        bluetoothService.bleManager.unbondDevice(selectedMac);
                                    } else {
                                        bluetoothService.bleManager.unbondDevice(settingsMac);
                                    }
                                    bondStatusText.setText(getText(R.string.blue_text_bond1));
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    String errorMessage = (ex.getMessage() == null) ? "MainFragment oButtonBond.setOnClickListener" : ex.getMessage();
                    Log.e(TAG, errorMessage);
                    crashlytics.log("E/"+TAG+": MainFragment oButtonBond.setOnClickListener");
                    com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
                    com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
                    crashlytics.log("E/"+TAG+": MainFragment oButtonOnBluetooth.setOnClickListener");
                }
            }
        });

        // Pushes the current colours and display mode to the channel before toggling, so both the
        // connect and the disconnect direction use the latest settings.
        connectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if( bluetoothService!=null){bluetoothService.bleManager.configure("DEFAULT",txColor,rxColor,displayMode);}
                if(bleConnection!=null){bleConnection.configure("DEFAULT",txColor,rxColor,displayMode); }
                toggleConnection();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Text mode appends lineEnding to the typed text. Otherwise the text is split on
                // commas and parsed as hex bytes, and a null parse result prints "Hex Format
                // Invalid" instead of sending. For example, "48,0x65" is split into "48" and
                // "0x65" before parsing.
                String message = sendInput.getText().toString();
                if (!message.equals("")) {
                    if(displayMode.equals("ASCII")) {
                        sendBytes((message + lineEnding).getBytes(), displayMode);
                    }else {
                        String[] hexMessage = message.split(",");
                        byte[] byteHex = HexUtil.parseHexBytes(hexMessage);
                        if(byteHex != null) {
                            sendBytes(byteHex, displayMode);
                        }else {
                            appendText("Hex Format Invalid" + '\n');
                        }
                    }
                }
                // The input is cleared when clearAfterSend is set, even if nothing was sent
                // because the text was empty, the hex was invalid, or the channel was not
                // connected.
                if(clearAfterSend){
                    sendInput.setText("");
                }
             }
        });
        // Sending Request Read
        readButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Asks the channel to read its configured characteristic. The value comes back
                // later as a broadcast.
                if( bluetoothService!=null) {bluetoothService.bleManager.requestRead();}
                if( bleConnection!=null) {bleConnection.requestRead();}
            }
        });

        // Each shortcut button passes its own stored text and type. The third argument is the
        // toast shown when that text is empty.
        shortcutButton1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendShortcut(shortcutText1,shortcutType1,"SB1 Empty");
            }
        });

        shortcutButton2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendShortcut(shortcutText2,shortcutType2,"SB2 Empty");
            }
        });

        shortcutButton3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendShortcut(shortcutText3,shortcutType3,"SB3 Empty");
            }
        });

        shortcutButton4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendShortcut(shortcutText4,shortcutType4,"SB4 Empty");
            }
        });

        recordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    // Logging starts or stops only with storage permission. Without it, isLogging
                    // and the button stay unchanged and a toast asks for permission.
                    if (StorageUtils.checkStoragePermission(getActivity()) == PackageManager.PERMISSION_GRANTED) {
                        if (!isLogging) {//Start Logging
                            Toast.makeText(getContext(),
                                    getString(R.string.main_start_log),
                                    Toast.LENGTH_SHORT).show();
                            recordButton.setColorNormalResId(R.color.colorRed);
                            recordButton.setIcon(R.drawable.rec_stop);
                            isLogging = true;
                            String deviceStr = "BLE Terminal";
                            // From Android 11 the folder name uses an underscore
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                deviceStr = "BLE_Terminal";
                            }
                            // The folder name and the "BLE" tag go to whichever channel exists.
                            // The service keeps its recording state, so onServiceConnected can
                            // restore the stop icon later.
                            if(bluetoothService!=null) {
                                bluetoothService.bleManager.startLog(deviceStr, "BLE");
                            }
                            if(bleConnection!=null){
                                bleConnection.startLog(deviceStr, "BLE");
                            }
                        } else {//Stop Logging
                            Toast.makeText(getContext(),
                                    getString(R.string.main_stop_log),
                                    Toast.LENGTH_SHORT).show();
                            recordButton.setColorNormalResId(R.color.colorWhite);
                            recordButton.setIcon(R.drawable.rec_start);
                            isLogging = false;
                            if(bluetoothService!=null) {
                                // On the service path the string returned by stopLog is printed in
                                // the receive view. The local path stops without printing
                                // anything.
                                appendText(bluetoothService.bleManager.stopLog()+"\r\n");
                            }
                            if(bleConnection!=null) {
                                bleConnection.stopLog();
                            }
                        }
                    } else {
                        Toast.makeText(getContext(), "Write permission required", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ex) {
                    String errorMessage = (ex.getMessage() == null) ? "MainFragment actionStartStop error" : ex.getMessage();
                    Log.e(TAG, errorMessage);
                    crashlytics.log("E/"+TAG+":MainFragment TcpIpFragment actionStartStop");
                    com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        // The ad is destroyed only when a network is reported, the same condition used for pause
        // and resume.
        if (isNetworkAvailable()) {
            if(adView!=null){
                adView.destroy();
            }
        }
        super.onDestroy();

        // On the service path the binding and receivers are released here, whether or not the
        // service is connected; on the local path, onPause does it. Unregistering a receiver that
        // is not registered throws IllegalArgumentException, which the empty catch absorbs.
        if(autoBindService) {
            //Unbinding the service
            unbindBluetoothService();
            serialServiceButton.setEnabled(false);
            try {
                requireContext().unregisterReceiver(adapterStateReceiver);
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(localReceiver);
            } catch (Exception ignored){}
        }
    }

    private void appendSpannedText(SpannableStringBuilder message){
        // Used for coloured data lines. It scrolls to the bottom only when autoScroll is on.
        receiveText.append(message);
        if (autoScroll) {
            receiveScroll.fullScroll(ScrollView.FOCUS_DOWN);
        }
    }

    private void appendText(String message){
        // Used for plain status lines such as debug, failure and passkey text. It has the same
        // auto-scroll rule as appendSpannedText.
        receiveText.append(message);
        if (autoScroll) {
            receiveScroll.fullScroll(ScrollView.FOCUS_DOWN);
        }
    }

    /**
     * Any channel state other than 4 or 0 counts as busy, so the call disconnects. In state 4 or 0
     * it connects, but only if the chosen MAC is not empty. Either way it then sets the receive
     * line ending. The state-11 broadcast and the RECONNECT intent call this method too.
     */
    private void toggleConnection(){
        try {
            if(bluetoothService!=null) {
                // States 4 and 0 are the idle states; any other state, including connecting, makes
                // this call disconnect GATT.
                if (bluetoothService.bleManager.getState() != 4 && bluetoothService.bleManager.getState() != 0) {
                    bluetoothService.bleManager.disconnectGatt();
                    serialServiceButton.setEnabled(false);
                }else if(!(useMacAddress ? settingsMac : selectedMac).equals("") && bluetoothService!=null){
                    // The button shows a waiting look until a state-3 broadcast turns it into
                    // Disconnect, or a state-4 broadcast restores Connect.
                    statusText.setText(getString(R.string.blue_text_status_wait));
                    connectButton.setBackground(androidx.core.content.ContextCompat.getDrawable(requireContext(), R.drawable.bkg_button2_disabled));
                    connectButton.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(),R.color.colorPrimary));
                    connectButton.setText(getString(R.string.blue_button_connecting));
                    // The saved UUIDs and settings are pushed again right before connecting, so
                    // edits made in other screens since the bind are applied.
                    applyCharacteristicSettings();
                    if (!useMacAddress) {
                        bluetoothService.bleManager.connectTo(selectedMac);
                    }else{
                        bluetoothService.bleManager.connectTo(settingsMac);
                    }
                }
                if(bluetoothService!=null){
                    bluetoothService.bleManager.setLineEnding(rxBreak);
                }
            }
            if(bleConnection!=null){
                // This branch mirrors the service branch above for the local channel, with the
                // same idle test and the same MAC choice.
                if (bleConnection.getState() != 4 && bleConnection.getState() != 0) {
                    bleConnection.disconnectGatt();
                    serialServiceButton.setEnabled(false);
                }else if(!(useMacAddress ? settingsMac : selectedMac).equals("") && bleConnection!=null){
                    statusText.setText(getString(R.string.blue_text_status_wait));
                    connectButton.setBackground(androidx.core.content.ContextCompat.getDrawable(requireContext(), R.drawable.bkg_button2_disabled));
                    connectButton.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(),R.color.colorPrimary));
                    connectButton.setText(getString(R.string.blue_button_connecting));
                    applyCharacteristicSettings();
                    if (!useMacAddress) {
                        bleConnection.connectTo(selectedMac);
                    }else{
                        bleConnection.connectTo(settingsMac);
                    }
                }
                if(bleConnection!=null){
                    bleConnection.setLineEnding(rxBreak);
                }

            }
        } catch (Exception ex) {
            String errorMessage = (ex.getMessage() == null) ? "MainFragment oButtonConnect.setOnClickListener" : ex.getMessage();
            Log.e(TAG, errorMessage);
            crashlytics.log("E/"+TAG+":MainFragment oButtonConnect.setOnClickListener");
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }
    /**
     * Rereads the "characteristic" preferences on each call instead of relying on the fields
     * loaded in onCreateView. It then pushes data format, protocol, debug flag and RX line ending to
     * whichever channel exists.
     */
    private void applyCharacteristicSettings() {
        // Rereading the preferences here picks up UUIDs chosen in the characteristic screen after
        // this fragment was created.
        serviceUuid = characteristicPrefs.getString("service", "");
        readCharUuid = characteristicPrefs.getString("read_char", "");
        writeCharUuid = characteristicPrefs.getString("write_char", "");
        enMldp = characteristicPrefs.getBoolean("en_mldp",  false);
        if (bluetoothService != null) {
            // MLDP support is taken from the service only while it reports state 3. Otherwise
            // mldpEnabled keeps its previous value.
            if(bluetoothService.bleManager.getState()==3){
                mldpEnabled=bluetoothService.bleManager.isMldpEnabled();
            }
            bluetoothService.bleManager.setDataFormat(dataFormat);
            bluetoothService.bleManager.setProtocol(protocol);
            bluetoothService.bleManager.setDebugEnabled(debugEnabled);
            bluetoothService.bleManager.setLineEnding(rxBreak);
        }
        if(bleConnection!=null){
            bleConnection.setDataFormat(dataFormat);
            bleConnection.setProtocol(protocol);
            bleConnection.setDebugEnabled(debugEnabled);
            bleConnection.setLineEnding(rxBreak);
        }

        // The service UUID is read with an empty-string default, so configureCharacteristics gets
        // "" for any UUID that was never saved.
        if (serviceUuid != null) {
            String readUuid = "";
            String writeUuid = "";
            if (readCharUuid != null && !readCharUuid.equals("")) {
                readUuid = readCharUuid;
            }
            if (writeCharUuid != null && !writeCharUuid.equals("")) {
                writeUuid = writeCharUuid;
            }
            if (bluetoothService != null) {
                bluetoothService.bleManager.configureCharacteristics(
                        serviceUuid,
                        readUuid,
                        writeUuid,
                        enMldp
                );
            }
            if (bleConnection != null) {
                bleConnection.configureCharacteristics(
                        serviceUuid,
                        readUuid,
                        writeUuid,
                        enMldp
                );
            }
        }
    }

    /**
     * Returns true whenever an active network is reported, without checking whether it is
     * connected. It returns false when the connectivity service or the active network is null. The
     * result decides only what happens to the ad.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) requireContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null;
    }
    // Broadcast messages from bleManager
    private BroadcastReceiver localReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context localContext, Intent intent) {
            if (intent != null) {
                try {
                    switch (intent.getIntExtra("extra_state", -1)) {

                        // Shows the channel's message as a toast and sets the red Bluetooth icon.
                        // The toast needs a non-null context.
                        case 5: // Toast message
                            try {
                                if(isAdded()) {
                                    if (getContext() != null) {
                                        byte[] readBuf = intent.getByteArrayExtra("extra_msg");
                                        if (readBuf != null) {
                                            String readMessage = new String(readBuf, StandardCharsets.UTF_8);
                                            Toast.makeText(getContext(), readMessage,
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    bluetoothIcon.setImageResource(R.drawable.ic_bluetooth_r);
                                }
                            } catch (Exception ex) {
                                String errorMessage = (ex.getMessage() == null) ? "MainFragment LocalBroadcastManager MESSAGE_TOAST" : ex.getMessage();
                                Log.e(TAG, errorMessage);
                                crashlytics.log("E/"+TAG+":MainFragment LocalBroadcastManager MESSAGE_TOAST");
                                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
                            }
                            break;
                        // Debug text gets a "DEBUG: " prefix and a newline, so each message takes
                        // its own line in the receive view.
                        case 6: // Debug message
                            try {
                                if(isAdded()) {
                                    byte[] readBuf = intent.getByteArrayExtra("extra_msg");
                                    if (readBuf != null) {
                                        String readMessage = "DEBUG: " + new String(readBuf, StandardCharsets.UTF_8) + '\n';
                                        appendText(readMessage);
                                    }
                                }
                            } catch (Exception ex) {
                                String errorMessage = (ex.getMessage() == null) ? "MainFragment LocalBroadcastManager MESSAGE_DEBUG" : ex.getMessage();
                                Log.e(TAG, errorMessage);
                                crashlytics.log("E/"+TAG+":MainFragment LocalBroadcastManager MESSAGE_DEBUG");
                                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
                            }
                            break;
                        // Failure text gets a "FAIL: " prefix. A missing-service message also
                        // resets the service label, so it no longer shows a service that was not
                        // found.
                        case 7: // Error message
                            try {
                                if(isAdded()) {
                                    byte[] readBuf = intent.getByteArrayExtra("extra_msg");
                                    if (readBuf != null) {
                                        String readMessage = "FAIL: " + new String(readBuf, StandardCharsets.UTF_8) + '\n';
                                        if (readMessage.contains("SERVICE_UUID not found!")){
                                            serviceText.setText(getString(R.string.blue_text_service2));
                                        }
                                        appendText(readMessage);
                                    }
                                }
                            } catch (Exception ex) {
                                String errorMessage = (ex.getMessage() == null) ? "MainFragment LocalBroadcastManager MESSAGE_ERROR" : ex.getMessage();
                                Log.e(TAG, errorMessage);
                                crashlytics.log("E/"+TAG+":MainFragment LocalBroadcastManager MESSAGE_ERROR");
                                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
                            }
                            break;
                        // Fills the service, read and write labels from the channel. A null
                        // description means no service is set, and then only the not-found text is
                        // shown.
                        case 8: // Service information
                            try {
                                if(isAdded()){
                                    if(bluetoothService!=null) {
                                        String serviceDetail = bluetoothService.bleManager.getServiceDescription();
                                        if (serviceDetail == null) {
                                            serviceText.setText(getString(R.string.blue_text_service2));
                                        } else {
                                            serviceText.setText(getString(R.string.blue_text_service) + " " + serviceDetail);
                                            readText.setText("R: " + bluetoothService.bleManager.getRxValue());
                                            writeText.setText("W: " + bluetoothService.bleManager.getTxValue());
                                        }
                                    }
                                    if(bleConnection!=null){
                                        String serviceDetail = bleConnection.getServiceDescription();
                                        if (serviceDetail == null) {
                                            serviceText.setText(getString(R.string.blue_text_service2));
                                        } else {
                                            serviceText.setText(getString(R.string.blue_text_service) + " " + serviceDetail);
                                            readText.setText("R: " + bleConnection.getRxValue());
                                            writeText.setText("W: " + bleConnection.getTxValue());
                                        }
                                    }
                                }
                            }catch (Exception ex) {
                                String errorMessage = (ex.getMessage() == null) ? "MainFragment LocalBroadcastManager MESSAGE_SERVICE" : ex.getMessage();
                                Log.e(TAG, errorMessage);
                                crashlytics.log("E/"+TAG+":MainFragment LocalBroadcastManager MESSAGE_SERVICE");
                                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
                            }
                            break;
                        // The first payload byte is the new state. It stays -1 when the payload is
                        // missing or the fragment is detached, so the inner switch then does
                        // nothing. Each handled state is also written back with setState, so
                        // getState in toggleConnection and sendBytes matches the last broadcast.
                        case 11: { // State change
                            byte newState = -1;
                            try {
                                if(isAdded()) {
                                    byte[] readBuf = intent.getByteArrayExtra("extra_msg");
                                    if (readBuf != null) {
                                        newState = readBuf[0];
                                    }
                                    Log.i(TAG, "MESSAGE_STATE_CHANGE: " + newState);
                                }
                            } catch (Exception ex) {
                                String errorMessage = (ex.getMessage() == null) ? "MainFragment LocalBroadcastManager MESSAGE_STATE_CHANGE" : ex.getMessage();
                                Log.e(TAG, errorMessage);
                                crashlytics.log("E/"+TAG+":MainFragment LocalBroadcastManager MESSAGE_STATE_CHANGE");
                                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
                            }

                            switch (newState) {
                                // States 0 and 1 share this branch. The channel's state is set to
                                // 0, which toggleConnection treats as idle.
                                case 0:
                                case 1: // No connection
                                    try {
                                        if (bluetoothService != null) {
                                            bluetoothService.bleManager.setState(0);
                                        }
                                        if(bleConnection!=null){
                                            bleConnection.setState(0);
                                        }
                                        if(isAdded()) {
                                            bluetoothIcon.setImageResource(R.drawable.ic_bluetooth_r);
                                            statusText.setText(getString(R.string.blue_text_status_discon));
                                        }
                                    }catch (Exception ex) {
                                        String errorMessage = (ex.getMessage() == null) ? "MainFragment LocalBroadcastManager STATE_NONE" : ex.getMessage();
                                        Log.e(TAG, errorMessage);
                                        crashlytics.log("E/"+TAG+":MainFragment LocalBroadcastManager STATE_NONE");
                                        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
                                    }
                                    break;
                                // A connection enables the characteristic button and turns the
                                // connect button into Disconnect. Send and read wait for the
                                // state-5 broadcast, which reports which characteristics allow
                                // writing and reading.
                                case 3: // Connected
                                    try {
                                        Log.v(TAG, "STATE_CONNECTED");
                                        if (bluetoothService != null) {
                                            bluetoothService.bleManager.setState(3);
                                        }
                                        if(bleConnection!=null){
                                            bleConnection.setState(3);
                                        }
                                        if(isAdded()) {
                                            charButton.setEnabled(true);
                                            connectButton.setBackground(androidx.core.content.ContextCompat.getDrawable(getContext(),R.drawable.bkg_button2_states));
                                            connectButton.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(),R.color.colorPrimary));
                                            connectButton.setText(getString(R.string.blue_button_disconnect));
                                            bluetoothIcon.setImageResource(R.drawable.ic_bluetooth2_g);
                                            statusText.setText(getString(R.string.blue_text_status_conn));
                                        }
                                    } catch (Exception ex) {
                                        String errorMessage = (ex.getMessage() == null) ? "MainFragment LocalBroadcastManager STATE_CONNECTED" : ex.getMessage();
                                        Log.e(TAG, errorMessage);
                                        crashlytics.log("E/"+TAG+":MainFragment LocalBroadcastManager STATE_CONNECTED");
                                        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
                                    }
                                    break;
                                // Clears everything that needs a live connection, so send, read,
                                // characteristic and serial actions can't be used until a new
                                // connection and its state-5 broadcast arrive.
                                case 4: // Disconnected
                                    try {
                                        if (bluetoothService != null) {
                                            bluetoothService.bleManager.setState(4);
                                        }
                                        if(bleConnection!=null){
                                            bleConnection.setState(4);
                                        }
                                        if(isAdded()) {
                                            // Disable until connection not again settled
                                            charButton.setEnabled(false);
                                            serialServiceButton.setEnabled(false);
                                            sendButton.setEnabled(false);
                                            readButton.setEnabled(false);
                                            connectButton.setBackground(androidx.core.content.ContextCompat.getDrawable(requireContext(), R.drawable.bkg_button_states));
                                            connectButton.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(),R.color.colorWhite));
                                            connectButton.setText(getString(R.string.blue_button_connect));
                                            bluetoothIcon.setImageResource(R.drawable.ic_bluetooth_r);
                                            statusText.setText(getString(R.string.blue_text_status_discon));
                                        }
                                    }catch (Exception ex) {
                                        String errorMessage = (ex.getMessage() == null) ? "MainFragment LocalBroadcastManager STATE_DISCONNECTED" : ex.getMessage();
                                        Log.e(TAG, errorMessage);
                                        crashlytics.log("E/"+TAG+":MainFragment LocalBroadcastManager STATE_DISCONNECTED");
                                        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
                                    }
                                    break;
                                // This branch only enables the buttons; disabling happens in the
                                // disconnected branch. The read button is also hidden when the
                                // channel has no readable characteristic.
                                case 5: // Update buttons
                                    try {
                                        if (bluetoothService != null) {
                                            if(bluetoothService.bleManager.isWriteEnabled()){
                                                sendButton.setEnabled(true);
                                            }
                                            if(bluetoothService.bleManager.isReadEnabled()){
                                                readButton.setEnabled(true);
                                                readButton.setVisibility(View.VISIBLE);
                                            }else {
                                                readButton.setVisibility(View.GONE);
                                            }
                                        }
                                        if(bleConnection!=null){
                                            if(bleConnection.isWriteEnabled()){
                                                sendButton.setEnabled(true);
                                            }
                                            if(bleConnection.isReadEnabled()){
                                                readButton.setEnabled(true);
                                                readButton.setVisibility(View.VISIBLE);
                                            }else {
                                                readButton.setVisibility(View.GONE);
                                            }
                                        }
                                    }catch (Exception ex) {
                                        String errorMessage = (ex.getMessage() == null) ? "MainFragment LocalBroadcastManager STATE_UPDATE_BUTTON" : ex.getMessage();
                                        Log.e(TAG, errorMessage);
                                        crashlytics.log("E/"+TAG+":MainFragment LocalBroadcastManager STATE_UPDATE_BUTTON");
                                        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
                                    }
                                    break;
                                // Marks MLDP as available on this fragment and on the channel, and
                                // enables the serial service button. This branch has no isAdded()
                                // check.
                                case 6: // MLDP available
                                    mldpEnabled=true;
                                    if (bluetoothService != null) {
                                        bluetoothService.bleManager.mldpEnabled = true;
                                    }
                                    if(bleConnection!=null){
                                        bleConnection.mldpEnabled = true;
                                    }
                                    serialServiceButton.setEnabled(true);
                                    break;
                                // Not bonded: connect is enabled again after a bond attempt, and
                                // the bond button offers to bond. isBonded=false makes the next
                                // tap call bondDevice.
                                case 7: // Not bonded
                                    bondStatusText.setText(getText(R.string.blue_text_bond1));
                                    statusText.setText(getString(R.string.blue_text_status));
                                    connectButton.setEnabled(true);
                                    bondButton.setText(getString(R.string.blue_button_bond));
                                    isBonded =false;
                                    break;
                                case 8: // Bonding
                                    bondStatusText.setText(getText(R.string.blue_text_bond2));
                                    break;
                                // Bonded: connect is enabled again and the bond button offers to
                                // unbond. isBonded=true makes the next tap call unbondDevice.
                                case 9: // Bonded
                                    bondStatusText.setText(getText(R.string.blue_text_bond3));
                                    statusText.setText(getString(R.string.blue_text_status));
                                    connectButton.setEnabled(true);
                                    bondButton.setText(getString(R.string.blue_button_unbond));
                                    isBonded =true;
                                    break;
                                // Lets the channel ask for a connect or disconnect through the
                                // same path as the connect button.
                                case 11: // Toggle the connection
                                    toggleConnection();
                                    break;
                            }
                            break;
                        }
                        // Cases 12 and 13 call handleReadMessage without their own isAdded() check
                        // because the method applies it.
                        case 12: // Data shown with the RX colour
                            try {
                                byte[] readBuf = intent.getByteArrayExtra("extra_msg");
                                handleReadMessage(readBuf,true);

                            } catch (Exception ex) {
                                String errorMessage = (ex.getMessage() == null) ? "MainFragment LocalBroadcastManager MESSAGE_READ2" : ex.getMessage();
                                Log.e(TAG, errorMessage);
                                crashlytics.log("E/"+TAG+":MainFragment LocalBroadcastManager MESSAGE_READ2");
                                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
                            }
                            break;
                        case 13: // Data shown with the TX colour
                            try {
                                byte[] readBuf = intent.getByteArrayExtra("extra_msg");
                                handleReadMessage(readBuf,false);

                            } catch (Exception ex) {
                                String errorMessage = (ex.getMessage() == null) ? "MainFragment LocalBroadcastManager MESSAGE_READ2" : ex.getMessage();
                                Log.e(TAG, errorMessage);
                                crashlytics.log("E/"+TAG+":MainFragment LocalBroadcastManager MESSAGE_READ2");
                                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
                            }
                            break;
                        // The pairing passkey from the channel is shown as a line in the receive
                        // view.
                        case 15: // Pairing passkey
                            try {
                                if(isAdded()) {
                                    byte[] readBuf = intent.getByteArrayExtra("extra_msg");
                                    if (readBuf != null) {
                                        String readMessage = "PASSKEY PAIR: " + new String(readBuf, StandardCharsets.UTF_8) + '\n';
                                        appendText(readMessage);
                                    }
                                }
                            } catch (Exception ex) {
                                String errorMessage = (ex.getMessage() == null) ? "MainFragment LocalBroadcastManager MESSAGE_PASSKEY" : ex.getMessage();
                                Log.e(TAG, errorMessage);
                                crashlytics.log("E/"+TAG+":MainFragment LocalBroadcastManager MESSAGE_PASSKEY");
                                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
                            }
                            break;
                    }
                } catch (Exception ex) {
                    String errorMessage = (ex.getMessage() == null) ? "MainFragment LocalBroadcastManager" : ex.getMessage();
                    Log.e(TAG, errorMessage);
                    crashlytics.log("E/"+TAG+":MainFragment LocalBroadcastManager");
                    com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }

        }
    };
    /**
     * Turns one data payload into a coloured line. The buffer must be non-null and non-empty,
     * because its last byte is read; an exception there is caught by the receiver's case. A
     * trailing CR (13) is replaced in place by LF (10), so "OK\r" is shown as "OK" plus a new
     * line.
     */
    private void handleReadMessage(byte[] readBuf,boolean isRx){
        if(isAdded()) {
            if(readBuf[readBuf.length-1]==13){
                readBuf[readBuf.length-1]=10;
            }
            String readMessage = "";
            //Protect invalid conversion
            try {
                // The UTF-8 decode is wrapped in a try so a failed conversion logs to Crashlytics
                // and shows "NOT SUPPORTED" instead of losing the line.
                readMessage = new String(readBuf, StandardCharsets.UTF_8);
            }catch (Exception ex){
                crashlytics.log("E/"+TAG+":MainFragment readMessage MESSAGE_READ1");
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
                readMessage="NOT SUPPORTED";
            }
            // A message that is only one space is treated as empty, so it adds nothing to the view
            // or the log.
            if (readMessage.equals("") || readMessage.equals(" ")) {
                readMessage = "";
            }
            // The decoded text is appended to the log only while the channel is recording, so the
            // file gets the same text as the screen.
            if(bluetoothService!=null) {
                if (bluetoothService.bleManager.isRecording()) {
                    bluetoothService.bleManager.appendReceived(readMessage);
                }
            }
            if(bleConnection!=null) {
                if (bleConnection.isRecording()) {
                    bleConnection.appendReceived(readMessage);
                }
            }
            //Handle formatting
            ForegroundColorSpan colorConfig = new ForegroundColorSpan(Color.BLACK);
            if(ThemeHelper.getThemeMode()==1){
                colorConfig= new ForegroundColorSpan(Color.WHITE);
            }
            ForegroundColorSpan colorConfig1 = new ForegroundColorSpan(Color.BLACK);
            if(ThemeHelper.getThemeMode()==1){
                colorConfig1= new ForegroundColorSpan(Color.WHITE);
            }

            SpannableStringBuilder spn = new SpannableStringBuilder(readMessage);
            if(!isRx) {
                if(txColor.equals("RED")){
                    colorConfig = new ForegroundColorSpan(requireContext().getResources().getColor(R.color.colorRed));
                }
                if(txColor.equals("GREEN")){
                    colorConfig = new ForegroundColorSpan(requireContext().getResources().getColor(R.color.colorGreen));
                }
                if(txColor.equals("BLU")){
                    colorConfig = new ForegroundColorSpan(requireContext().getResources().getColor(R.color.colorBlue));
                }
                if(txColor.equals("YELLOW")){
                    colorConfig = new ForegroundColorSpan(requireContext().getResources().getColor(R.color.colorYellow));
                }
                if(txColor.equals("ORANGE")){
                    colorConfig = new ForegroundColorSpan(requireContext().getResources().getColor(R.color.colorOrange));
                }
                // When dataFormat is not "NONE", the colour starts three characters after the ">>"
                // marker, so any prefix keeps the default colour. For "A >> hi" the marker is at 2
                // and the span starts at 5, covering "hi". Without the marker, indexOf gives -1
                // and the span starts at 2.
                spn.setSpan(colorConfig, (!dataFormat.equals("NONE"))?readMessage.indexOf(">>")+3:0,readMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }else {
                if(rxColor.equals("RED")){
                    colorConfig1 = new ForegroundColorSpan(requireContext().getResources().getColor(R.color.colorRed));
                }
                if(rxColor.equals("GREEN")){
                    colorConfig1 = new ForegroundColorSpan(requireContext().getResources().getColor(R.color.colorGreen));
                }
                if(rxColor.equals("BLU")){
                    colorConfig1 = new ForegroundColorSpan(requireContext().getResources().getColor(R.color.colorBlue));
                }
                if(rxColor.equals("YELLOW")){
                    colorConfig1 = new ForegroundColorSpan(requireContext().getResources().getColor(R.color.colorYellow));
                }
                if(rxColor.equals("ORANGE")){
                    colorConfig1 = new ForegroundColorSpan(requireContext().getResources().getColor(R.color.colorOrange));
                }
                // Received lines use the "<<" marker the same way. With dataFormat "NONE" the
                // whole line is coloured from index 0.
                spn.setSpan(colorConfig1,(!dataFormat.equals("NONE"))?readMessage.indexOf("<<")+3:0,readMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Update UI
            appendSpannedText(spn);

            // Once the view holds more than 1000 lines it is emptied completely, which keeps the
            // TextView's size bounded.
            if (receiveText.getLineCount() > 1000)
                receiveText.setText("");
        }
    }



    private void sendBytes(byte[] buffer,String format) {

        // Sends only while the existing channel reports state 3. Any other state returns quietly,
        // and the user sees nothing.
        if (bluetoothService != null && bluetoothService.bleManager.getState() != 3) {
            return;
        }
        if(bleConnection!=null && bleConnection.getState() != 3){
            return;
        }

        // An empty buffer is never written. The format string goes to writeData unchanged, so the
        // channel can tag the sent line as ASCII or HEX.
        if(buffer.length>0) {
            if (bluetoothService != null) {
                bluetoothService.bleManager.writeData(buffer,format);
            }

            if (bleConnection != null) {
                bleConnection.writeData(buffer,format);
            }
        }
    }
    /**
     * ASCII and JSON shortcuts both send their text plus lineEnding as text bytes. HEX uses the
     * same comma-split parse as the send box. Any other type sends nothing and shows no message.
     */
    private void sendShortcut(String sbText, String type, String errorMessage) {
        if (!sbText.equals("")) {
            if(type.equals("ASCII")) {
                // String.getBytes() with no argument uses the platform default charset, which on
                // Android is UTF-8.
                sendBytes((sbText + lineEnding).getBytes(), "ASCII");
            }
            if(type.equals("HEX")) {
                String[] hexMessage = sbText.split(",");
                byte[] byteHex = HexUtil.parseHexBytes(hexMessage);
                if(byteHex != null) {
                    sendBytes(byteHex, "HEX");
                }else {
                    appendText("Hex Format Invalid" + '\n');
                }
            }
            if(type.equals("JSON")){
                sendBytes((sbText + lineEnding).getBytes(),"ASCII");
            }
        } else{
            Toast toast = Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * This functions load from shared or permament storage
     * the settings data
     */
    private void loadSettings(){
        // Values come from the "settings" preferences written elsewhere. Each one has a default,
        // so a first run still gets a complete set of settings.
        SharedPreferences sp = requireActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);

        protocol = sp.getString("protocol", "NONE");
        // The data format is stored under the "date" key and defaults to "RAW".
        dataFormat = sp.getString("date", "RAW");
        txBreak = sp.getString("tx_break", "NONE");
        rxBreak = sp.getString("rx_break_new", "CR");
        txColor=  sp.getString("tx_color", "DEFAULT");
        rxColor= sp.getString("rx_color", "DEFAULT");
        displayMode=  sp.getString("display_mode", "ASCII");

        // The hint shows the expected input: free text in ASCII mode, otherwise comma-separated
        // bytes, with or without a 0x prefix.
        if(displayMode.equals("ASCII")){
            sendInput.setHint("Insert the Text");
        }else {
            sendInput.setHint("48,0x65,6c,6C,0x6f");
        }

        // The pairing key defaults to "1234" and is passed unchanged to bondDevice.
        pairingKey=  sp.getString("ble_key","1234");
        settingsMac=sp.getString("ble_mac","");
        useMacAddress= sp.getBoolean("ble_mac_en",false);
        autoScroll=  sp.getBoolean("ble_auto_scroll_en",true);

        // autoBindService defaults to true, so the service path is the default and SerialBleManager
        // is used only when "service" is stored as false.
        autoBindService= sp.getBoolean("service",true);
        debugEnabled=  sp.getBoolean("debug",true);
        showCharEnabled= sp.getBoolean("showchar",false);
        // The R: and W: labels under the service line are shown only when the showchar setting is
        // on.
        if(showCharEnabled){//labels should be enabled
            readText.setVisibility(View.VISIBLE);
            writeText.setVisibility(View.VISIBLE);
        }else{
            readText.setVisibility(View.GONE);
            writeText.setVisibility(View.GONE);
        }
        // Only these four values set lineEnding. Any other txBreak value leaves lineEnding as it
        // was.
        switch (txBreak) {
            case "NONE":
                lineEnding = "";
                break;
            case "CR":
                lineEnding = "\r";//CR
                break;
            case "LF":
                lineEnding = "\n";//LF
                break;

            case "CR+LF":
                lineEnding = "\r\n";//CRLF
                break;
        }

    }
    /**
     * The service is started as well as bound, so it outlives the unbind in onDestroy and keeps its
     * connection and log for the next binding. BIND_AUTO_CREATE lets the binding create it too.
     */
    private void startAndBindService(){
        Intent serviceIntent = new Intent(getContext(), BluetoothBLEService.class);
        // From Android O, a background app must start a service with startForegroundService, which
        // then expects the service to call startForeground soon after. Older versions use a plain
        // startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            androidx.core.content.ContextCompat.startForegroundService(requireContext(), serviceIntent);
        } else {
            requireContext().startService(serviceIntent);
        }
        // The binding completes asynchronously: onServiceConnected runs later on the main thread,
        // and the fragment's UI for the service path is filled in only then.
        getContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {

            try {
                // The cast to LocalBinder assumes the service runs in the same process and returns
                // its own binder.
                bluetoothService = ((BluetoothBLEService.LocalBinder) service)
                        .getService();

                if (bluetoothService != null) {
                    if(bluetoothService!=null && bluetoothService.cycleCount>=adHideServiceCount){
                        adView.setVisibility(View.GONE);
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) recordButton.getLayoutParams();
                        params.setMargins(0,0,0,10);
                    }
                    // running is true while this fragment is bound and is set back to false in
                    // unbindBluetoothService.
                    bluetoothService.running=true;
                    // The service may already have a set-up manager from an earlier binding.
                    // initialize runs only when it does not, which keeps an existing connection in
                    // place.
                    if(!bluetoothService.bleManager.initialized){
                        bluetoothService.bleManager.initialize(getContext());
                    }
                    // Settings are pushed before anything else reads the channel, so service,
                    // colours and display mode match this fragment's preferences.
                    applyCharacteristicSettings();
                    bluetoothService.bleManager.configure("DEFAULT",txColor,rxColor,displayMode);
                    try {
                        // The bond state shown on bind always comes from selectedMac, even in MAC
                        // mode. Other bond states fall to the default case and leave the labels
                        // unchanged.
                        if (!selectedMac.equals("")) {
                            if (bluetoothService != null) {
                                switch (bluetoothService.bleManager.getBondState(selectedMac)) {
                                    case BluetoothDevice.BOND_NONE:
                                        bondStatusText.setText(getText(R.string.blue_text_bond1));
                                        bondButton.setText(getString(R.string.blue_button_bond));
                                        isBonded =false;
                                        break;
                                    case BluetoothDevice.BOND_BONDING:
                                        bondStatusText.setText(getText(R.string.blue_text_bond2));
                                        break;
                                    case BluetoothDevice.BOND_BONDED:
                                        bondStatusText.setText(getText(R.string.blue_text_bond3));
                                        bondButton.setText(getString(R.string.blue_button_unbond));
                                        isBonded = true;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    } catch (Exception ex) {
                        String errorMessage = (ex.getMessage() == null) ? "BLEConnection bonding" : ex.getMessage();
                        Log.e(TAG, errorMessage);
                        crashlytics.log("E/"+TAG+":BLEConnection bonding");
                        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
                    }

                    //Append the stored log if available from service
                    if(bluetoothService!=null) {
                        List<SerialBleManager.LogEntry> logEntries = bluetoothService.bleManager.getLogEntries();
                        if (logEntries != null) {
                            for (SerialBleManager.LogEntry dynamicLog : logEntries) {
                                ForegroundColorSpan colorConfig = new ForegroundColorSpan(Color.BLACK);
                                if(ThemeHelper.getThemeMode()==1){
                                    colorConfig= new ForegroundColorSpan(Color.WHITE);
                                }
                                SpannableStringBuilder spn = new SpannableStringBuilder(dynamicLog.text);
                                if(dynamicLog.format.equals("RED")){
                                    colorConfig = new ForegroundColorSpan(requireContext().getResources().getColor(R.color.colorRed));
                                }
                                if(dynamicLog.format.equals("GREEN")){
                                    colorConfig = new ForegroundColorSpan(requireContext().getResources().getColor(R.color.colorGreen));
                                }
                                if(dynamicLog.format.equals("BLU")){
                                    colorConfig = new ForegroundColorSpan(requireContext().getResources().getColor(R.color.colorBlue));
                                }
                                if(dynamicLog.format.equals("YELLOW")){
                                    colorConfig = new ForegroundColorSpan(requireContext().getResources().getColor(R.color.colorYellow));
                                }
                                if(dynamicLog.format.equals("ORANGE")){
                                    colorConfig = new ForegroundColorSpan(requireContext().getResources().getColor(R.color.colorOrange));
                                }
                                // The span starts after the marker: for "x << abc", "<<" is at 2,
                                // so the colour starts at 5. When both markers appear, the "<<"
                                // position wins. With neither, the whole entry is coloured.
                                int spanStart = (dynamicLog.text.contains(">>"))?dynamicLog.text.indexOf(">>")+3:0;
                                if(dynamicLog.text.contains("<<")){
                                    spanStart = dynamicLog.text.indexOf("<<")+3;
                                }
                                spn.setSpan(colorConfig, spanStart,dynamicLog.text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                // Update UI
                                appendSpannedText(spn);
                            }
                        }
                    }
                    // When the service is still recording, the button shows the stop state again,
                    // so the next tap stops the log instead of starting a new one.
                    if(bluetoothService.bleManager.isRecording()){
                        isRecording=true;
                        isLogging=true;
                        recordButton.setIcon(R.drawable.rec_stop);
                        recordButton.setColorNormalResId(R.color.colorRed);
                    }



                    //Update Field for user after service bind
                    int bleState= bluetoothService.bleManager.getState();
                    //Update view to default
                    if (bleState == 4||bleState == 0) {
                        bluetoothIcon.setImageResource(R.drawable.ic_bluetooth_r);
                        statusText.setText(getString(R.string.blue_text_status_discon));

                        // Disable until connection not again settled
                        sendButton.setEnabled(false);
                        readButton.setEnabled(false);
                        charButton.setEnabled(false);
                        serialServiceButton.setEnabled(false);

                        // The field is emptied after one toggle, so a later bind does not
                        // reconnect again unless a new intent arrives.
                        if(intentText.contains("RECONNECT")){
                            toggleConnection();
                            intentText="";
                        }
                    }else {//Update connected state
                        bluetoothIcon.setImageResource(R.drawable.ic_bluetooth2_g);
                        statusText.setText(getString(R.string.blue_text_status_conn));
                        if(bluetoothService!=null) {
                            if(bluetoothService.bleManager.isWriteEnabled()){
                                sendButton.setEnabled(true);
                            }
                            if(bluetoothService.bleManager.isReadEnabled()){
                                readButton.setEnabled(true);
                                readButton.setVisibility(View.VISIBLE);
                            }else {
                                readButton.setVisibility(View.GONE);
                            }
                        }
                        charButton.setEnabled(true);
                        serialServiceButton.setEnabled(mldpEnabled);
                        connectButton.setBackground(androidx.core.content.ContextCompat.getDrawable(requireContext(), R.drawable.bkg_button2_states));
                        connectButton.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(),R.color.colorPrimary));
                        connectButton.setText(getString(R.string.blue_button_disconnect));

                        try {
                            String serviceDetail = bluetoothService.bleManager.getServiceDescription();
                            if (serviceDetail == null) {
                                serviceText.setText(getString(R.string.blue_text_service2));
                            } else {
                                serviceText.setText(getString(R.string.blue_text_service) + " " + serviceDetail);
                               readText.setText("R: " +bluetoothService.bleManager.getRxValue());
                                writeText.setText("W: " + bluetoothService.bleManager.getTxValue());
                            }
                        } catch (Exception ex) {
                            String errorMessage = (ex.getMessage() == null) ? "MainFragment onServiceConnected" : ex.getMessage();
                            Log.e(TAG, errorMessage);
                            crashlytics.log("E/"+TAG+":MainFragment onServiceConnected");
                            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                    }

                }

            } catch (Exception ex) {
                String errorMessage = (ex.getMessage() == null) ? "MainFragment onServiceConnected 2" : ex.getMessage();
                Log.e(TAG, errorMessage);
                crashlytics.log("E/"+TAG+":MainFragment onServiceConnected 2");
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The system calls this only when the service connection is lost, not on
            // unbindService. Clearing the field makes the null checks skip the service until a new
            // bind.
            bluetoothService = null;
        }

    };

    /**
     * Marks the service as no longer bound before releasing the binding. The service itself keeps
     * running because it was also started.
     */
    private void unbindBluetoothService(){
        if(bluetoothService!=null) {
            bluetoothService.running=false;
        }
        requireContext().unbindService(serviceConnection);
    }

    /**
     * Handles only STATE_OFF and STATE_ON, not the turning-on and turning-off states, and sets the
     * same controls as the initial check in onCreateView.
     */
    private final BroadcastReceiver adapterStateReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    // With Bluetooth off, connect, search and bond are disabled and the enable
                    // button is shown, so the user can turn Bluetooth back on from here.
                    case BluetoothAdapter.STATE_OFF:
                        bleOnOffButton.setText(getString(R.string.button_ble_off_main_action));
                        bleOnOffButton.setTextColor(Color.RED);
                        bleOnOffButton.setText(getString(R.string.button_ble_off_main_action));
                        bleOnOffButton.setTextColor(Color.RED);
                        connectButton.setEnabled(false);

                        searchButton.setEnabled(false);
                        bondButton.setEnabled(false);

                        bleOnOffButton.setVisibility(View.VISIBLE);
                        bondButton.setVisibility(View.GONE);

                        break;
                    // With Bluetooth on, connect, search and bond are enabled and the enable
                    // button is hidden, as in the startup branch for an enabled adapter.
                    case BluetoothAdapter.STATE_ON:
                        bleOnOffButton.setText(getString(R.string.button_ble_on_main_action));
                        bleOnOffButton.setTextColor(Color.GREEN);
                        connectButton.setEnabled(true);
                        bondButton.setEnabled(true);
                        searchButton.setEnabled(true);
                        bleOnOffButton.setVisibility(View.GONE);
                        bondButton.setVisibility(View.VISIBLE);
                        break;
                }
            }
        }
    };

}
