/*
 * Tag variant of the scanning screen. It is wired the same way as SetupActivatingFragment but uses
 * the tag layout and the tag looking-for text, and back leads to the tag instruction fragment. It
 * registers as the back handler on attach and clears that registration on detach.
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

  public class SetupActivatingFragmentTag extends Fragment implements SetupActivity.BackListener {
    SetupActivity context;


    public static SetupActivatingFragmentTag newInstance() {
        return new SetupActivatingFragmentTag();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses a separate tag layout, but the view still contains find_tata_text, which is the
        // TextView handed to the activity below.
        View view = inflater.inflate(R.layout.tag_setup_activating, container, false);
        TextView textView = view.findViewById(R.id.find_tata_text);
        textView.setText(getString(R.string.tag_looking_for));
        context.setScanTextView(textView);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onBackListener() {
        // Unlike the plain scanning screen, this returns to the tag-specific instruction fragment.
        context.chooseFragment(SetupActivity.FRAGMENT_SETUP_INSTRUCTION_TAG);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires a SetupActivity host. Registering here lets back presses reach this
        // fragment as long as it stays attached.
        this.context = (SetupActivity) context;
        this.context.setOnBackListener(this);
        this.context.hideBackButton();

    }

    @Override
    public void onDetach() {
        // Clearing the handler before super.onDetach stops the activity from sending back presses
        // to a fragment that no longer has a host.
        this.context.setOnBackListener(null);
        super.onDetach();
    }
}
