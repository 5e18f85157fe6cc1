package com.renvono.bluetoothbleterminal.Fraqment.Nav;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.renvono.bluetoothbleterminal.free.R;

import java.util.Objects;

public class NavNoADSInfoFragment extends Fragment {

    private final String logTag = NavNoADSInfoFragment.class.getSimpleName();
    //Get a pointer to link button
    ImageButton linkButton;

    //Initialize the fragment
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //A view is created with the defined layout using the inflater
        View v = inflater.inflate(R.layout.fragment_nav_no_adsinfo, container, false);

        //initialize the link button and set functionality
        linkButton = v.findViewById(R.id.imageButtonLink);
        linkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If no app can handle the link, startActivity throws; this catch logs the error
                // so the tap does not crash the fragment.
                try {
                    // Tapping opens the paid-version store link with ACTION_VIEW, so any installed
                    // app that handles the URI can show it.
                    String uriString = getString(R.string.link_google_play_paid_version);
                    Uri url = Uri.parse(uriString);
                    Intent linkIntent = new Intent(Intent.ACTION_VIEW, url);
                    startActivity(linkIntent);
                } catch (Exception ex) {
                    Log.e(logTag, Objects.requireNonNull(ex.getMessage()));
                }
            }
        });

        //Return the view
        return v;
    }
}
