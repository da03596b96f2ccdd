/*
 * Shows the tag variant of the not-found error, with a title and a subtitle, and routes back to
 * the tag instruction step. onAttach stores the host context and registers the fragment as the
 * SetupActivity's button and back listener. Both callbacks cast that context and call
 * chooseFragment with FRAGMENT_SETUP_INSTRUCTION_TAG.
 */
package com.dalrenor.ui.setupFragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalrenor.tata.R;
import com.dalrenor.ui.activity.SetupActivity;
import com.dalrenor.ui.listeners.ButtonListener;
import com.dalrenor.utilities.Log;

public class SetupErrorNoFindFragmentTag extends Fragment implements SetupActivity.BackListener, ButtonListener {
    /**
     * Null until onAttach assigns it. Both callbacks depend on it being set.
     */
    private Context context;

    public static SetupErrorNoFindFragmentTag newInstance() {
        return new SetupErrorNoFindFragmentTag();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.tag_setup_error_title_subtible, container, false);
        TextView textTitle = view.findViewById(R.id.tbaby_activated_title);
        TextView textSubtitle = view.findViewById(R.id.error_subtitle);
        textTitle.setText(getString(R.string.findtag_error_notfound_title));
        textSubtitle.setText(getString(R.string.findtag_error_notfound_text));
        return view;
    }

    @Override
    public void onBackListener() {
        // A NullPointerException here, such as from a null context, is swallowed and the back
        // press has no effect. The button handler below has no such catch.
        try {
            ((SetupActivity) context).chooseFragment(SetupActivity.FRAGMENT_SETUP_INSTRUCTION_TAG);
        } catch (NullPointerException e) {

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // This cast throws ClassCastException unless the host is a SetupActivity.
        SetupActivity activity = (SetupActivity) context;
        activity.setButtonListener(this);
        activity.setOnBackListener(this);
    }

    @Override
    public void onButtonClicked(View button) {
        Log.i("button", "button_clicked");
        ((SetupActivity) context).chooseFragment(SetupActivity.FRAGMENT_SETUP_INSTRUCTION_TAG);
    }
}
