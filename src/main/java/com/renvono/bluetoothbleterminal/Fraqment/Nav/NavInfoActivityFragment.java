/*
 * Shows a literal app-version label and a button that opens a mail composer through a system
 * chooser, prefilled with a support recipient and with the app name as subject. An exception while
 * wiring the views is reported to Crashlytics, and the inflated view is still returned.
 */
package com.renvono.bluetoothbleterminal.Fraqment.Nav;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.renvono.bluetoothbleterminal.free.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * This class for show app & creator info.
 */
public class NavInfoActivityFragment extends Fragment {

    private final String logTag = NavInfoActivityFragment.class.getSimpleName();
    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    ///---------------------------------------------------------------------------------------------
    ///-----------------------------------------onCreateFragment------------------------------------
    ///---------------------------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_nav_info, container, false);

        try {
            final TextView textView = rootView.findViewById(R.id.textViewAppVersion);
            final Button button = rootView.findViewById(R.id.buttonInfoOpenMail);

            // The version is a string literal and is not read from the installed package.
            String version = "App Version: " + "1.5.0";
            textView.setText(version);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An ACTION_SEND intent with a fixed recipient and the app_name string as
                    // subject. createChooser lets the user pick the handling app and shows an
                    // empty chooser title.
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("plain/text");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@example.com"});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                    startActivity(Intent.createChooser(emailIntent, ""));
                }
            });
        } catch (Exception ex) {
            crashlytics.log("E/" + logTag + ": " + "onCreateView");
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        return rootView;
    }
}
