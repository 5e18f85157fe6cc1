/*
 * Lets the user pick a service and its read and write characteristics from a list of text lines,
 * and saves the choice. onCreate takes the list from the hosting activity's intent. onCreateView
 * splits it into a service spinner and a table with one row of lines per service, and shows the
 * choice already stored in the "characteristic" preferences. The Select button fills the read and
 * write spinners from the chosen service's row and reveals them, so Save only sees characteristic
 * choices after Select has run. Save writes the three selections to the preferences and, when a
 * service was chosen, relaunches MainActivity with a reconnect request.
 */
package com.renvono.bluetoothbleterminal.Fraqment.Nav;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.renvono.bluetoothbleterminal.MainActivity;
import com.renvono.bluetoothbleterminal.free.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class NavSelectCharacActivityFragment extends Fragment {
    Spinner sService, sRead, sWrite;
    Button oButtonSave, oButtonSelect;
    TextView oService, oRead, oWrite;
    /**
     * Raw lines from the launching intent; if the extra is absent this is null, and the parse in
     * onCreateView throws into its catch.
     */
    ArrayList<String> listChar;
    /**
     * One row per service, in the order the service lines appear. Each row holds that service's
     * lines from its first CHARACTERISTIC line on. The 50 by 50 size is fixed, so more services or
     * lines throw out of bounds inside the parsing try.
     */
    String[][] allCharTab;
    /**
     * Assigned in onCreateView and reused later by the Save listener.
     */
    SharedPreferences prefs;
    LinearLayout llCharac;
    private final String LOG_TAG = NavSelectCharacActivityFragment.class.getSimpleName();
    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    @Override
    public void onPause() {super.onPause();}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once per fragment creation; onCreateView parses whatever list is held here.
        listChar = getActivity().getIntent().getStringArrayListExtra("listChar");
    }

    // View elements initialisation
    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // indservice starts at -1 so the first SERVICE line moves it to row 0. count is the next
        // free column in the current row. countTmp becomes 1 once lines are being stored for the
        // current service.
        int count, countTmp,indservice=-1;
        boolean inService;
        List<String> spinnerArraySService =  new ArrayList<String>();

        View rootView = inflater.inflate(R.layout.fragment_nav_select_charac, container, false);
        sService = rootView.findViewById(R.id.spinnerService);
        sRead = rootView.findViewById(R.id.spinnerCharRead);
        sWrite = rootView.findViewById(R.id.spinnerCharWrite);
        oButtonSave = rootView.findViewById(R.id.buttonSaveChar);
        oButtonSelect = rootView.findViewById(R.id.buttonSelect);
        oService = rootView.findViewById(R.id.textViewOldService);
        oRead = rootView.findViewById(R.id.textViewOldRead);
        oWrite = rootView.findViewById(R.id.textViewOldWrite);
        llCharac = rootView.findViewById(R.id.llCharacteristics);
        try {
            // Stays hidden until Select has filled the read and write spinners.
            llCharac.setVisibility(View.GONE);
            prefs = getActivity().getSharedPreferences("characteristic", Context.MODE_PRIVATE);
            // An empty default means nothing saved yet, so the label shows " Service: " with no
            // value after it.
            String old_service = prefs.getString("service", "");
            oService.setText(" Service: " + old_service);
            String old_read = prefs.getString("read_char", "");
            oRead.setText(" Read: " + old_read);
            String old_write = prefs.getString("write_char", "");
            oWrite.setText(" Write: " + old_write);
            allCharTab = new String[50][50];
            // An empty list skips parsing, so the service spinner gets no adapter and Save finds
            // no service selected.
            if (listChar.size() > 0) {
                count = 0;
                countTmp = 0;
                inService = false;


                // filing Spinner with List of all services
                for (String s : listChar) {


                    // A new service sets countTmp to 0, so its lines are not stored until its
                    // first characteristic. count is not reset here; it is reset at that
                    // characteristic.
                    if (s.contains("SERVICE")) {
                        indservice++;
                        inService = true;
                    countTmp = 0;
                    }
                    // the first characteristic after a service starts its characteristic list
                    if (s.contains("CHARACTERISTIC") && inService) {
                    inService = false;
                    countTmp = 1;
                    count = 0;
                    }
                        // Every line from a SERVICE line up to the next CHARACTERISTIC line is
                        // added here as a spinner entry. The name runs from index 9 to just before
                        // "TYPE". A line without TYPE gives an end of -2 and throws, and the catch
                        // then leaves the spinner without an adapter.
                        if (inService) {
                            spinnerArraySService.add(s.substring(9,s.indexOf("TYPE")-1));
                        }
                            // The characteristic line itself is stored too, and storing continues
                            // until the next SERVICE line. Example: lines SERVICE A,
                            // CHARACTERISTIC x, PROPERTIES p, SERVICE B give row 0 = [x, p], with
                            // row 1 still empty.
                            if (countTmp == 1) {
                            allCharTab[indservice][count] = s;
                            count++;
                            }

                    }


                // Spinner1 fill services list
                ArrayAdapter<String> adapter =  new  ArrayAdapter<String> (Objects.requireNonNull(getContext()), android.R.layout.simple_spinner_item, spinnerArraySService);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                sService.setAdapter(adapter);

            }
        } catch (Exception e) {
            // Failures in parsing or preference reading are logged and reported, and the view is
            // still returned with whatever was set up before the failure.
            String message = e.getMessage() == null ? "NavSelectCharacActivityFragment onCreateView" : e.getMessage();
            Log.e(LOG_TAG, message);
            crashlytics.log("E/NavSelectCharacActivityFragment: NavSelectCharacActivityFragment onCreateView");
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        oButtonSelect.setOnClickListener(new View.OnClickListener()
        {
            // Load Charac Spinner according to the selected service
            public void onClick(View v) {
                try {
                    // The spinner position is used directly as the table row, which lines up when
                    // each service produced exactly one spinner entry. With nothing selected the
                    // position is -1, indexing throws into the catch, and the characteristic area
                    // stays hidden.
                    int iSel = sService.getSelectedItemPosition();
                    List<String> spinnerArraySRead = new ArrayList<>();
                    List<String> spinnerArraySWrite = new ArrayList<>();
                    // "NONE" heads both lists so a direction can be left unset; Save stores that
                    // choice as an empty string.
                    spinnerArraySRead.add( "NONE");
                    spinnerArraySWrite.add( "NONE");
                    // i + 1 reaches 49, the last column. A PROPERTIES line at i + 1 marks the line
                    // at i as the characteristic that gets listed.
                    for (int i = 0; i < 49; i++) {
                        if (allCharTab[iSel][i + 1] != null) {
                            if (allCharTab[iSel][i + 1].contains("PROPERTIES")){
                                // READ or NOTIFY puts the characteristic in the Read list, and
                                // WRITE in the Write list. Properties with none of the three put
                                // it in both.
                                if (allCharTab[iSel][i + 1].contains("READ") || allCharTab[iSel][i + 1].contains("NOTIFY")){
                                    // substring(16) drops the first 16 characters of the
                                    // characteristic line, and that text is what both spinners
                                    // show and Save stores. Example: properties containing READ
                                    // and WRITE add it to both lists; NOTIFY alone adds it to Read
                                    // only.
                                    spinnerArraySRead.add(allCharTab[iSel][i].substring(16));
                                    if (allCharTab[iSel][i + 1].contains("WRITE")){
                                        spinnerArraySWrite.add(allCharTab[iSel][i].substring(16));
                                    }
                                } else if (allCharTab[iSel][i + 1].contains("WRITE")){
                                    spinnerArraySWrite.add(allCharTab[iSel][i].substring(16));
                                } else {
                                    spinnerArraySRead.add(allCharTab[iSel][i].substring(16));
                                    spinnerArraySWrite.add(allCharTab[iSel][i].substring(16));
                                }
                            }
                        }
                    }

                    ArrayAdapter<String> adapterR = new ArrayAdapter<>(Objects.requireNonNull(getContext()), android.R.layout.simple_spinner_item, spinnerArraySRead);
                    adapterR.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    sRead.setAdapter(adapterR);
                    ArrayAdapter<String> adapterW = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, spinnerArraySWrite);
                    adapterW.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    sWrite.setAdapter(adapterW);
                    // The label shows the chosen service at once, though the preference changes
                    // only on Save.
                    String ts = sService.getSelectedItem().toString();

                    oService.setText(" Service: " + ts);
                    llCharac.setVisibility(View.VISIBLE);

                } catch(Exception ex){
                    String message = ex.getMessage() == null ? "NavSelectCharacActivityFragment setOnClickListener" : ex.getMessage();
                    Log.e(LOG_TAG, message);
                    crashlytics.log("E/NavSelectCharacActivityFragment: NavSelectCharacActivityFragment setOnClickListener");
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
        });

        oButtonSave.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Each selection is read in its own try, so a failure leaves only that value null
                // and the other reads still run.
                String ts = null, tr = null, tw = null; //  Character validated
                try {
                    if (sService.getSelectedItem() != null) {
                        ts = sService.getSelectedItem().toString();
                    } else {
                        Toast.makeText(getContext(), "Service characteristic  empty", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    String message = ex.getMessage() == null ? "oButtonSave.setOnClickListener1" : ex.getMessage();
                    Log.e(LOG_TAG, message);
                    crashlytics.log("E/NavSelectCharacActivityFragment: oButtonSave.setOnClickListener1");
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
                try {
                    if (sRead.getSelectedItem() != null) {
                        tr = sRead.getSelectedItem().toString();
                    } else {
                        Toast.makeText(getContext(), "Read characteristic  empty", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex){
                    String message = ex.getMessage() == null ? "oButtonSave.setOnClickListener2" : ex.getMessage();
                    Log.e(LOG_TAG, message);
                    crashlytics.log("E/NavSelectCharacActivityFragment: oButtonSave.setOnClickListener2");
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
                try{
                    if (sWrite.getSelectedItem() != null) {
                        tw = sWrite.getSelectedItem().toString();
                    } else {
                        Toast.makeText(getContext(), "Write characteristic empty", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex){
                    String message = ex.getMessage() == null ? "oButtonSave.setOnClickListener3" : ex.getMessage();
                    Log.e(LOG_TAG, message);
                    crashlytics.log("E/NavSelectCharacActivityFragment: oButtonSave.setOnClickListener3");
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
                try {
                    SharedPreferences.Editor editor = prefs.edit();
                    // No chosen service clears all three keys and skips the relaunch.
                    if (ts == null || ts.equals("")){
                        editor.putString("service", "").apply();
                        editor.putString("read_char", "").apply();
                        editor.putString("write_char", "").apply();
                    } else {
                        editor.putString("service", ts).apply();
                        // Null, which means Select was not run or nothing was selected, and the
                        // "NONE" placeholder are both saved as empty.
                        if (tr == null || tr.equals("NONE")){
                            editor.putString("read_char", "").apply();
                        } else{
                            editor.putString("read_char", tr).apply();
                        }
                        if (tw == null || tw.equals("NONE")){
                            editor.putString("write_char", "").apply();
                        } else{
                            editor.putString("write_char", tw).apply();
                        }
                        // The labels show the raw selections, so they can read NONE or null even
                        // when an empty string was saved.
                        oRead.setText(" Read: " + tr);
                        oWrite.setText(" Write: " + tw);
                        // Relaunches MainActivity with "RECONNECT" in EXTRA_TEXT after the new
                        // values have been applied.
                        Intent oIntent = new Intent(getActivity(), MainActivity.class);
                        oIntent.putExtra(Intent.EXTRA_TEXT, "RECONNECT");
                        startActivity(oIntent);
                    }
                    // Cleared on every Save that reaches this line, whether or not a service was
                    // chosen.
                    editor.putBoolean("en_mldp", false).apply();
                }
                catch(Exception ex){
                    String message = ex.getMessage() == null ? "oButtonSave.setOnClickListener4" : ex.getMessage();
                    Log.e(LOG_TAG, message);
                    crashlytics.log("E/NavSelectCharacActivityFragment: oButtonSave.setOnClickListener4");
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }});

        return rootView;
    }
}
