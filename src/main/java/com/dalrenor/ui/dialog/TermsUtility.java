package com.dalrenor.ui.dialog;

import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public class TermsUtility {

    /**
     * The return value is always false, whatever happens.
     */
    public boolean chooseHowShow(AppCompatActivity act, String userType, ListenerTerms listener) {
        showDialogTermsCondition(act, userType, listener);

        return false;
    }

    public void showDialogTermsCondition(AppCompatActivity act, String userType, ListenerTerms listener) {
        FragmentManager fragmentManager = act.getSupportFragmentManager();
        ControlDialog.getInstance().createNewTermsCondition(fragmentManager, userType, listener);
    }

    public void showDialogPrivacy(AppCompatActivity act, String user, final DialogFragment newTermsDialog, ListenerTerms listener) {
        FragmentManager fragmentManager = act.getSupportFragmentManager();
        ControlDialog.getInstance().createPrivacyPolicyDialog(fragmentManager, user, listener);

        if (newTermsDialog != null) {
            // The Handler binds to the calling thread's Looper, so this must run on a thread with
            // one. The terms dialog closes 1000 ms after the privacy dialog is requested, even when
            // the app has been left in the meantime.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    newTermsDialog.dismissAllowingStateLoss();
                }
            }, 1000);

        }

    }

    public interface ListenerTerms {
        void accepted();
    }


}
