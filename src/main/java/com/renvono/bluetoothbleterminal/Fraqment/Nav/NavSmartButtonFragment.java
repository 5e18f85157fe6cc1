/*
 * Lets the user edit four stored send slots, each a text plus a type (ASCII, HEX or JSON), kept in
 * the private "sb_settings" preferences. On opening it loads slot 1, fills the edit field and
 * checks the matching type button. Choosing a slot reloads that slot's text and type, and checking
 * a type updates the example text and textType. Save writes the field and textType under the keys
 * of selectedSlot, so the slot and type listeners feed the save listener through these shared
 * fields. A layout-change listener and onConfigurationChanged hide or show the lower layout.
 */
package com.renvono.bluetoothbleterminal.Fraqment.Nav;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.renvono.bluetoothbleterminal.free.R;

public class NavSmartButtonFragment extends Fragment {

    private final String logTag = NavSmartButtonFragment.class.getSimpleName();
    /**
     * Starts at 1 to match slot 1, which onCreateView loads. The save listener uses it to pick the
     * key pair.
     */
    int selectedSlot = 1;
    /**
     * This is the type the save button writes for the slot. It changes only through the type
     * group's listener, which also runs when the stored type is checked on opening.
     */
    String textType = "ASCII";
    /**
     * Last values read from preferences for the selected slot. savedType only chooses which type
     * button gets checked; the save button writes textType instead.
     */
    String savedText = "";
    String savedType = "ASCII";

    /**
     * Set in onCreateView, so both the configuration callback and the layout listener need the
     * view to exist first.
     */
    LinearLayout hiddenKeyLayout;
    RadioGroup sbSelectGroup;
    RadioGroup textTypeGroup;
    TextView exampleText;
    Button saveButton;
    EditText sendEditText;
    SharedPreferences prefs;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // An attached hardware keyboard hides the lower layout and a removed one shows it. Any
        // other value, such as undefined, leaves it unchanged.
        int keyboardHidden = newConfig.hardKeyboardHidden;

        if (keyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            Toast.makeText(getContext(), "keyboard visible", Toast.LENGTH_SHORT).show();
            hiddenKeyLayout.setVisibility(View.GONE);

        } else if (keyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
            Toast.makeText(getContext(), "keyboard hidden", Toast.LENGTH_SHORT).show();
            hiddenKeyLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.fragment_nav_smart_button, container, false);

        sbSelectGroup = rootView.findViewById(R.id.radioGroupSB);
        textTypeGroup = rootView.findViewById(R.id.radioGroupTextType);
        exampleText = rootView.findViewById(R.id.textViewExShow);
        saveButton = rootView.findViewById(R.id.buttonSave);
        hiddenKeyLayout = rootView.findViewById(R.id.linearLayoutHideForKey);
        sendEditText = rootView.findViewById(R.id.editTextSmartSend);

        // Keys are sb_text_N and sb_type_N for N from 1 to 4. A missing key reads as an empty text
        // and the ASCII type.
        prefs = requireActivity().getSharedPreferences("sb_settings", Context.MODE_PRIVATE);
        savedText = prefs.getString("sb_text_1", "");
        savedType = prefs.getString("sb_type_1", "ASCII");
        sendEditText.setText(savedText);

        sbSelectGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // An id outside the four slot buttons leaves selectedSlot and the saved values as
                // they were. The field and type are still rewritten from them below.
                switch (checkedId){

                    case R.id.radioButtonSB1:
                        selectedSlot = 1;
                        savedText = prefs.getString("sb_text_1", "");
                        savedType = prefs.getString("sb_type_1", "ASCII");

                        break;
                    case R.id.radioButtonSB2:
                        selectedSlot = 2;
                        savedText = prefs.getString("sb_text_2", "");
                        savedType = prefs.getString("sb_type_2", "ASCII");

                        break;
                    case R.id.radioButtonSB3:
                        selectedSlot = 3;
                        savedText = prefs.getString("sb_text_3", "");
                        savedType = prefs.getString("sb_type_3", "ASCII");

                        break;
                    case R.id.radioButtonSB4:
                        selectedSlot = 4;
                        savedText = prefs.getString("sb_text_4", "");
                        savedType = prefs.getString("sb_type_4", "ASCII");
                        break;

                }

                // Replaces any unsaved edits in the field with the stored text of the newly chosen
                // slot.
                sendEditText.setText(savedText);
                // Any stored type other than ASCII or HEX falls through to JSON. Checking a button
                // fires the type listener, which sets textType to match.
                if(savedType.equals("ASCII")){textTypeGroup.check(R.id.radioButtonTEXT);}
                else if(savedType.equals("HEX")){textTypeGroup.check(R.id.radioButtonHEX); }
                else {textTypeGroup.check(R.id.radioButtonJSON);}

            }
        });


        textTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId){

                    case R.id.radioButtonTEXT:
                        exampleText.setText(R.string.txt10_activity_nav_smart_button);
                        textType = "ASCII";
                        break;
                    case R.id.radioButtonHEX:
                        exampleText.setText(R.string.txt11_activity_nav_smart_button);
                        textType = "HEX";
                        break;
                    case R.id.radioButtonJSON:
                        exampleText.setText(R.string.txt12_activity_nav_smart_button);
                        textType = "JSON";
                         break;
                }
            }
        });

        // Must run after the type listener is registered so that checking the stored type also
        // sets the example text and textType.
        if(savedType.equals("ASCII")){textTypeGroup.check(R.id.radioButtonTEXT);}
        else if(savedType.equals("HEX")){textTypeGroup.check(R.id.radioButtonHEX); }
        else {textTypeGroup.check(R.id.radioButtonJSON);}

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One editor is shared by both writes of a slot. Each apply saves to memory at
                // once and to disk in the background.
                SharedPreferences.Editor editor = prefs.edit();
                String input = sendEditText.getText().toString();
                // For example, with slot 3 selected, HEX checked and "0A FF" typed, this stores
                // sb_text_3 = "0A FF" and sb_type_3 = "HEX" and shows "SB3 Saved". A slot value
                // outside 1 to 4 saves nothing and shows no toast.
                switch (selectedSlot){
                    case 1:
                        editor.putString("sb_text_1", input).apply();
                        editor.putString("sb_type_1", textType).apply();
                        Toast.makeText(getContext(),"SB1 Saved",Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        editor.putString("sb_text_2", input).apply();
                        editor.putString("sb_type_2", textType).apply();
                        Toast.makeText(getContext(),"SB2 Saved",Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        editor.putString("sb_text_3", input).apply();
                        editor.putString("sb_type_3", textType).apply();
                        Toast.makeText(getContext(),"SB3 Saved",Toast.LENGTH_SHORT).show();
                        break;
                    case 4:
                        editor.putString("sb_text_4", input).apply();
                        editor.putString("sb_type_4", textType).apply();
                        Toast.makeText(getContext(),"SB4 Saved",Toast.LENGTH_SHORT).show();
                        break;
                }

            }
        });

        // Hide the lower layout when the view shrinks (soft keyboard shown)
        rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v,
                                       int left,
                                       int top,
                                       int right,
                                       int bottom,
                                       int oldLeft,
                                       int oldTop,
                                       int oldRight,
                                       int oldBottom) {

                // After layout, getHeight equals bottom minus top, so it is compared directly with
                // the previous bounds.
                int newWidth = v.getWidth();
                int newHeight = v.getHeight();
                // The old height comes from the previous bounds. On the first layout these are all
                // 0, so the layout stays visible. Any shrink hides it, for example from 1800 to
                // 1000 pixels when a soft keyboard opens. A larger height shows it again; an equal
                // one leaves it as it is.
                int oldHeight = oldBottom - oldTop;

                if(newHeight < oldHeight) {
                    hiddenKeyLayout.setVisibility(View.GONE);
                }else if(newHeight > oldHeight){
                    hiddenKeyLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        return rootView;
    }

}
