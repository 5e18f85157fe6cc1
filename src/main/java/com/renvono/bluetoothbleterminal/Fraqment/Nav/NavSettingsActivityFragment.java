/*
 * Builds the settings screen of a Bluetooth terminal. When the view is created, each spinner,
 * checkbox and the address field is filled from the private "settings" preferences, and each
 * checkbox gets a text label and a clickable row that toggles it. The preferences object and the
 * widget fields are shared between the two lifecycle methods. onPause reads the widgets back,
 * normalizes the typed MAC address and stores every value under the key it was read from. Spinner
 * choices are stored as the displayed entry text rather than an index, so saved values and adapter
 * entries must match exactly.
 */
package com.renvono.bluetoothbleterminal.Fraqment.Nav;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.renvono.bluetoothbleterminal.free.R;
import com.renvono.bluetoothbleterminal.theme.ThemeHelper;

/**
 * Settings screen: onCreateView loads the saved values from the "settings" preferences into the
 * widgets and wires the toggles, and onPause writes the widget state back under the same keys.
 */
public class NavSettingsActivityFragment extends Fragment {
    private final String logTag = NavSettingsActivityFragment.class.getSimpleName();//only the class name

    /**
     * Crashlytics instance taken when the fragment object is constructed; the catch in
     * onCreateView writes a breadcrumb line through it.
     */
    com.google.firebase.crashlytics.FirebaseCrashlytics crashlytics = com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance();
    /**
     * Each spinner's setting is saved as the text of its selected entry and restored by looking
     * that text up in the spinner's ArrayAdapter.
     */
    Spinner txColorSpinner, rxColorSpinner, displayModeSpinner, themeSpinner, protocolSpinner, dataFormatSpinner, txBreakSpinner, rxBreakSpinner;
    /**
     * Checkbox state is what onPause saves and what the row listeners flip; the matching TextView
     * label is kept in step by hand in every listener.
     */
    CheckBox debugCheck, showCharCheck, serviceCheck, bleMacCheck, autoScrollCheck;
    TextView debugText, showCharText, serviceText, bleMacText, autoScrollText, txColorExample, rxColorExample;
    /**
     * Clicking anywhere on one of these rows toggles its checkbox and label, in addition to
     * clicking the checkbox itself.
     */
    LinearLayout debugLayout, showCharLayout, serviceLayout, blueMacLayout, autoScrollLayout;
    /**
     * Free-text Bluetooth address, normalized in onPause before it is saved.
     */
    EditText macInput;

    //saves the current settings
    @Override
    public void onPause() {
        super.onPause();
        String dateFormat, txBreak, rxBreak, themeSelected, txColor, rxColor, displayModeSelected, protocolSelected;
        boolean service, enableDebug, enableShowChar, enableBleMac, enableAutoScroll;

        // toString() of the selected item stores the entry text, not its position, so a saved
        // value only restores later if the adapter still holds an entry with identical text.
        dateFormat = dataFormatSpinner.getSelectedItem().toString();
        protocolSelected = protocolSpinner.getSelectedItem().toString();
        txBreak = txBreakSpinner.getSelectedItem().toString();
        rxBreak = rxBreakSpinner.getSelectedItem().toString();
        enableDebug = debugCheck.isChecked();
        enableShowChar = showCharCheck.isChecked();
        service = serviceCheck.isChecked();
        enableAutoScroll = autoScrollCheck.isChecked();
        enableBleMac = bleMacCheck.isChecked();

        String bleMac;
        try {
            // Input is uppercased first; text that already contains a colon is saved as typed,
            // apart from case, with no further length or format check.
            bleMac = macInput.getText().toString().toUpperCase();
            if (!bleMac.contains(":")) {
                // Without colons the text is split into pairs with a colon after each, then cut to
                // 17 characters: "aabbccddeeff" becomes "AABBCCDDEEFF", then "AA:BB:CC:DD:EE:FF:"
                // (18 chars), then "AA:BB:CC:DD:EE:FF". Longer input is truncated the same way, so
                // 13 characters "AABBCCDDEEFF1" also yields "AA:BB:CC:DD:EE:FF".
                bleMac = bleMac.replaceAll("(.{2})", "$1" + ':').substring(0, 17);//it fails with less than 12 chars please avoid !!
            }
        } catch (Exception e) {
            // Reached when colon-less text is shorter than 12 characters, empty included, because
            // the paired result is then under 17 characters and substring throws; for
            // "AABBCCDDEEF" the pairing gives "AA:BB:CC:DD:EE:F" (16 chars). The address is
            // cleared and the MAC option saved as off.
            bleMac = "";
            enableBleMac = false;
        }
        // Ensures the saved enable flag is never true next to an empty address, whichever path
        // produced it.
        if (bleMac.equals("")) {
            enableBleMac = false;
        }

        txColor = txColorSpinner.getSelectedItem().toString();
        rxColor = rxColorSpinner.getSelectedItem().toString();
        displayModeSelected = displayModeSpinner.getSelectedItem().toString();
        themeSelected = themeSpinner.getSelectedItem().toString();

        //Scrivo i dati nel file shared_preferences
        SharedPreferences.Editor editor = preferences.edit();
        // Each put is followed by its own apply(), so every key is queued for writing as it is
        // set. These keys must stay identical to the ones read in onCreateView, including
        // "rx_break_new" and "ble_auto_scroll_en", or the screen restores defaults instead.
        editor.putString("date", dateFormat).apply();
        editor.putString("tx_break", txBreak).apply();
        editor.putString("rx_break_new", rxBreak).apply();
        editor.putBoolean("debug", enableDebug).apply();
        editor.putBoolean("showchar", enableShowChar).apply();
        editor.putBoolean("service", service).apply();
        editor.putString("ble_mac", bleMac).apply();
        editor.putBoolean("ble_mac_en", enableBleMac).apply();
        editor.putString("tx_color", txColor).apply();
        editor.putString("rx_color", rxColor).apply();
        editor.putString("display_mode", displayModeSelected).apply();
        editor.putString("theme", themeSelected).apply();
        editor.putString("protocol", protocolSelected).apply();
        editor.putBoolean("ble_auto_scroll_en", enableAutoScroll).apply();
    }

    /**
     * Assigned in onCreateView and reused by onPause to obtain the editor.
     */
    SharedPreferences preferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the fragment framework attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_nav_settings, container, false);

        // Widgets are bound before the try block, so the fields are set even when restoring saved
        // values below fails.
        dataFormatSpinner = view.findViewById(R.id.spinnerFormatoData);
        txBreakSpinner = view.findViewById(R.id.spinnerSerialTxEL);
        rxBreakSpinner = view.findViewById(R.id.spinnerSerialRxEL);
        debugCheck = view.findViewById(R.id.checkBoxDebug);
        debugLayout = view.findViewById(R.id.linearLayDebug);
        debugText = view.findViewById(R.id.textViewDebug);
        showCharCheck = view.findViewById(R.id.checkBoxShowChar);
        showCharLayout = view.findViewById(R.id.linearLayShowChar);
        showCharText = view.findViewById(R.id.textViewShowChar);
        serviceLayout = view.findViewById(R.id.linearLayService);
        serviceCheck = view.findViewById(R.id.checkBoxService);
        serviceText = view.findViewById(R.id.textViewService);
        macInput = view.findViewById(R.id.editTextMAC);
        blueMacLayout = view.findViewById(R.id.linearLayBlueMac);
        bleMacCheck = view.findViewById(R.id.checkBoxBleMac);
        bleMacText = view.findViewById(R.id.textViewBleMac);
        autoScrollLayout = view.findViewById(R.id.linearLayAutoScroll);
        autoScrollCheck = view.findViewById(R.id.checkBoxAutoScroll);
        autoScrollText = view.findViewById(R.id.textViewAutoScroll);
        protocolSpinner = view.findViewById(R.id.spinnerProtocol);
        themeSpinner = view.findViewById(R.id.spinnerTheme);
        txColorSpinner = view.findViewById(R.id.spinnerSerialTxColor);
        rxColorSpinner = view.findViewById(R.id.spinnerSerialRxColor);
        displayModeSpinner = view.findViewById(R.id.spinnerDisplayMode);
        txColorExample = view.findViewById(R.id.textViewTxColorExample);
        rxColorExample = view.findViewById(R.id.textViewRxColorExample);

        //Esegue la lettura del file shared_preferences
        try {
            // preferences is only assigned here, and onPause relies on it and on the widget fields,
            // so onPause assumes this method has already run.
            preferences = requireActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);

            // Each spinner follows the same steps: read the stored text (or its default), find its
            // position in the ArrayAdapter and select it. getPosition gives -1 when the text is
            // not an entry. The raw ArrayAdapter cast requires every spinner to be backed by one;
            // otherwise the exception jumps to the catch and the rest of this setup is skipped.
            String dateFormat = preferences.getString("date", "RAW");
            int dateFormatPosition = ((ArrayAdapter) dataFormatSpinner.getAdapter()).getPosition(dateFormat);
            dataFormatSpinner.setSelection(dateFormatPosition);  //posiziono la terminale sul valore preso.

            String protocol = preferences.getString("protocol", "NONE");
            int protocolPosition = ((ArrayAdapter) protocolSpinner.getAdapter()).getPosition(protocol);
            protocolSpinner.setSelection(protocolPosition);  //posiziono la terminale sul valore preso.

            String txBreak = preferences.getString("tx_break", "NONE");
            int txBreakPosition = ((ArrayAdapter) txBreakSpinner.getAdapter()).getPosition(txBreak);
            txBreakSpinner.setSelection(txBreakPosition);  //posiziono la terminale sul valore preso.

            String rxBreak = preferences.getString("rx_break_new", "CR");
            int rxBreakPosition = ((ArrayAdapter) rxBreakSpinner.getAdapter()).getPosition(rxBreak);
            rxBreakSpinner.setSelection(rxBreakPosition);  //posiziono la terminale sul valore preso.

            //Setta la scelta del tema
            String themeSelected = preferences.getString("theme", getString(R.string.array_theme_list_label_1));
            // Below API 21 the stored theme is ignored, the first theme label is always selected
            // and the theme spinner is disabled.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {//API < 21: default theme only
                themeSpinner.setEnabled(false);
                themeSelected = getString(R.string.array_theme_list_label_1);
            }
            // On API 21 and above this is the stored theme label, or label 1 when no theme has
            // been saved yet.
            int themePosition = ((ArrayAdapter) themeSpinner.getAdapter()).getPosition(themeSelected);
            themeSpinner.setSelection(themePosition);

            String txColor = preferences.getString("tx_color", "DEFAULT");
            int txColorPosition = ((ArrayAdapter) txColorSpinner.getAdapter()).getPosition(txColor);
            txColorSpinner.setSelection(txColorPosition);
            //Listner Text Color
            txColorSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                // Recolors the TX sample text to preview the chosen colour. Positions follow the
                // spinner's entry order: 0 is the theme-dependent default and 1 to 5 are red,
                // green, blue, yellow and orange from the app colour resources; any later position
                // leaves the colour unchanged.
                public void onItemSelected(AdapterView<?> arg0, View v, int position, long id) {
                    switch (position) {
                        case 0:
                            // ThemeHelper mode 0 gets black default text, every other mode white.
                            if (ThemeHelper.getThemeMode() == 0) {
                                txColorExample.setTextColor(Color.BLACK);
                            } else {
                                txColorExample.setTextColor(Color.WHITE);
                            }
                            break;
                        case 1:
                            txColorExample.setTextColor(requireContext().getResources().getColor(R.color.colorRed));
                            break;
                        case 2:
                            txColorExample.setTextColor(requireContext().getResources().getColor(R.color.colorGreen));
                            break;
                        case 3:
                            txColorExample.setTextColor(requireContext().getResources().getColor(R.color.colorBlue));
                            break;
                        case 4:
                            txColorExample.setTextColor(requireContext().getResources().getColor(R.color.colorYellow));
                            break;
                        case 5:
                            txColorExample.setTextColor(requireContext().getResources().getColor(R.color.colorOrange));
                            break;
                    }
                }

                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

            String rxColor = preferences.getString("rx_color", "DEFAULT");
            int rxColorPosition = ((ArrayAdapter) rxColorSpinner.getAdapter()).getPosition(rxColor);
            rxColorSpinner.setSelection(rxColorPosition);
            //Listner Text Color
            rxColorSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                // Same position-to-colour mapping as the TX listener, applied to the RX sample
                // text so each direction can be previewed separately.
                public void onItemSelected(AdapterView<?> arg0, View v, int position, long id) {
                    switch (position) {
                        case 0:
                            if (ThemeHelper.getThemeMode() == 0) {
                                rxColorExample.setTextColor(Color.BLACK);
                            } else {
                                rxColorExample.setTextColor(Color.WHITE);
                            }
                            break;
                        case 1:
                            rxColorExample.setTextColor(getContext().getResources().getColor(R.color.colorRed));
                            break;
                        case 2:
                            rxColorExample.setTextColor(getContext().getResources().getColor(R.color.colorGreen));
                            break;
                        case 3:
                            rxColorExample.setTextColor(getContext().getResources().getColor(R.color.colorBlue));
                            break;
                        case 4:
                            rxColorExample.setTextColor(getContext().getResources().getColor(R.color.colorYellow));
                            break;
                        case 5:
                            rxColorExample.setTextColor(getContext().getResources().getColor(R.color.colorOrange));
                            break;
                    }
                }

                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

            // ASCII is selected when no display mode has been saved.
            String displayMode = preferences.getString("display_mode", "ASCII");
            int displayModePosition = ((ArrayAdapter) displayModeSpinner.getAdapter()).getPosition(displayMode);
            displayModeSpinner.setSelection(displayModePosition);

            //human/hard readable MAC: XX:XX:XX:XX:XX:XX
            macInput.setText(preferences.getString("ble_mac", ""));


            // The checkbox and its label are set together. When on, the label shows the Bluetooth
            // setting text; when off, it reuses the shared service-off text.
            if (preferences.getBoolean("ble_mac_en", false)) {
                bleMacCheck.setChecked(true);
                bleMacText.setText(getString(R.string.txt4_bluetooth_setting));
            } else {
                bleMacCheck.setChecked(false);
                bleMacText.setText(getString(R.string.service_off_settings));
            }

            //*************** Listener Select Bluetooth MAC CheckBox Number for Settings *****************/
            bleMacCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The checkbox has already toggled itself when this runs, so the label only
                    // follows its new state.
                    if (bleMacCheck.isChecked()) {
                        bleMacText.setText(getString(R.string.txt4_bluetooth_setting));
                    } else {
                        bleMacText.setText(getString(R.string.service_off_settings));
                    }
                }
            });

            // The row toggles the checkbox by hand. setChecked does not fire the checkbox's
            // OnClickListener, so the label is updated here as well.
            blueMacLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (bleMacCheck.isChecked()) {
                        bleMacCheck.setChecked(false);
                        bleMacText.setText(getString(R.string.service_off_settings));
                    } else {
                        bleMacCheck.setChecked(true);
                        bleMacText.setText(getString(R.string.txt4_bluetooth_setting));
                    }
                }//END onClick
            });
            //*********** End Listener Select Bluetooth MAC CheckBox Number ********************/

            if (preferences.getBoolean("ble_auto_scroll_en", true)) {
                // Auto scroll defaults to on and reuses the service on/off labels.
                autoScrollCheck.setChecked(true);
                autoScrollText.setText(getString(R.string.service_on_settings));
            } else {
                autoScrollCheck.setChecked(false);
                autoScrollText.setText(getString(R.string.service_off_settings));
            }

            //*************** Listener Select RX/TX AutoScroll CheckBox for Settings *****************/
            autoScrollCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Runs after the checkbox toggled itself; only the label is updated.
                    if (autoScrollCheck.isChecked()) {
                        autoScrollText.setText(getString(R.string.service_on_settings));
                    } else {
                        autoScrollText.setText(getString(R.string.service_off_settings));
                    }
                }
            });

            // Row click flips the checkbox and label directly, mirroring the checkbox listener.
            autoScrollLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (autoScrollCheck.isChecked()) {
                        autoScrollCheck.setChecked(false);
                        autoScrollText.setText(getString(R.string.service_off_settings));
                    } else {
                        autoScrollCheck.setChecked(true);
                        autoScrollText.setText(getString(R.string.service_on_settings));
                    }
                }//END onClick
            });
            //*********** End Listener Select RX/TX AutoScroll CheckBox ********************/

            if (preferences.getBoolean("service", true)) {
                // Service and debug default to on and show-char to off; these defaults only matter
                // until onPause first stores the keys.
                serviceCheck.setChecked(true);
                serviceText.setText(getString(R.string.service_on_settings));
            } else {
                serviceCheck.setChecked(false);
                serviceText.setText(getString(R.string.service_off_settings));
            }
            if (preferences.getBoolean("debug", true)) {
                debugCheck.setChecked(true);
                debugText.setText(getString(R.string.debug_on_settings));
            } else {
                debugCheck.setChecked(false);
                debugText.setText(getString(R.string.debug_off_settings));
            }
            if (preferences.getBoolean("showchar", false)) {
                showCharCheck.setChecked(true);
                showCharText.setText(getString(R.string.showchar_on_settings));
            } else {
                showCharCheck.setChecked(false);
                showCharText.setText(getString(R.string.showchar_off_settings));
            }

            //*************** Listener Select Service CheckBox for Settings *****************/
            serviceCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Label follows the checkbox's already-toggled state.
                    if (serviceCheck.isChecked()) {
                        serviceText.setText(getString(R.string.service_on_settings));
                    } else {
                        serviceText.setText(getString(R.string.service_off_settings));
                    }
                }
            });
            // Row click flips the service checkbox and sets the matching label, since setChecked
            // triggers no click listener.
            serviceLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (serviceCheck.isChecked()) {
                        serviceCheck.setChecked(false);
                        serviceText.setText(getString(R.string.service_off_settings));
                    } else {
                        serviceCheck.setChecked(true);
                        serviceText.setText(getString(R.string.service_on_settings));
                    }
                }//END onClick
            });
            //*********** End Listener Select Service CheckBox ********************/

            //*************** Listener Select Debug CheckBox for Settings *****************/
            debugCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Label follows the debug checkbox's already-toggled state.
                    if (debugCheck.isChecked()) {
                        debugText.setText(getString(R.string.debug_on_settings));
                    } else {
                        debugText.setText(getString(R.string.debug_off_settings));
                    }
                }
            });
            // Row click flips the debug checkbox and its label together.
            debugLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (debugCheck.isChecked()) {
                        debugCheck.setChecked(false);
                        debugText.setText(getString(R.string.debug_off_settings));
                    } else {
                        debugCheck.setChecked(true);
                        debugText.setText(getString(R.string.debug_on_settings));
                    }
                }//END onClick
            });
            //*********** End Listener Select Debug CheckBox ********************/

            //*************** Listener Select ShowChar CheckBox for Settings *****************/
            showCharCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Label follows the show-char checkbox's already-toggled state.
                    if (showCharCheck.isChecked()) {
                        showCharText.setText(getString(R.string.showchar_on_settings));
                    } else {
                        showCharText.setText(getString(R.string.showchar_off_settings));
                    }
                }
            });
            // Row click flips the show-char checkbox and its label together.
            showCharLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (showCharCheck.isChecked()) {
                        showCharCheck.setChecked(false);
                        showCharText.setText(getString(R.string.showchar_off_settings));
                    } else {
                        showCharCheck.setChecked(true);
                        showCharText.setText(getString(R.string.showchar_on_settings));
                    }
                }//END onClick
            });
            //*********** End Listener Select ShowChar CheckBox ********************/

        } catch (Exception e) {
            // Falls back to a fixed text when the exception has no message, so the logcat entry
            // always has content.
            String message;
            if (e.getMessage() == null) {
                message ="NavSettingsActivityFragment onCreateView";
            } else {
                message = e.getMessage();
            }
            Log.e(logTag, message);
            // Sends a fixed breadcrumb line, then the exception itself, to Crashlytics; the screen
            // stays open rather than crashing.
            crashlytics.log("E/NavSettingsActivityFragment: NavSettingsActivityFragment onCreateView");
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
        }
        // Returned whether or not restoring succeeded; after a failure, widgets past the failing
        // step keep their layout defaults and their listeners stay unregistered.
        return view;
    }
}
