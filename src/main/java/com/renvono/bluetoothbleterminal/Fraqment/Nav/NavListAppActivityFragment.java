/*
 * Fragment that only inflates the fragment_nav_list_app layout and has no state or listeners of
 * its own.
 */
package com.renvono.bluetoothbleterminal.Fraqment.Nav;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.renvono.bluetoothbleterminal.free.R;

public class NavListAppActivityFragment extends Fragment {

    private final String logTag = NavListAppActivityFragment.class.getSimpleName();

    ///---------------------------------------------------------------------------------------------
    ///-----------------------------------------onCreateFragment------------------------------------
    ///---------------------------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_nav_list_app, container, false);
    }

}
