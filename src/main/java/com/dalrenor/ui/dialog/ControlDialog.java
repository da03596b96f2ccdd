/*
 * Keeps one lazily created instance that opens the app's standard dialog fragments, each under a
 * fixed fragment tag. Terms and privacy dialogs come in two forms: one passes a "user" argument
 * and a listener, the other an empty argument bundle and a null listener. Only the Play Services
 * and support-form calls catch failures from show and log them.
 */
package com.dalrenor.ui.dialog;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.dalrenor.utilities.Log;

public class ControlDialog {

    public static ControlDialog instance;
    ErrorPlayServiceDisable dialogErrorPlayServices;

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static ControlDialog getInstance(){
        if(instance == null){
            instance = new ControlDialog();
        }
        return instance;
    }

    /**
     * Each call builds a new dialog and stores it in dialogErrorPlayServices, replacing the
     * previous reference.
     */
    public void createPlayServicesDialog(FragmentManager fragmentManager){
        dialogErrorPlayServices = new ErrorPlayServiceDisable();
        try {
            dialogErrorPlayServices.show(fragmentManager, "BT_ENABLE_DIALOG");
        } catch (Exception e) {
            Log.print(e.toString());
        }
    }

    public void createNewTermsCondition(FragmentManager fragmentManager, String user, TermsUtility.ListenerTerms listener){
        NewTermsConditionDialog dialog = new NewTermsConditionDialog();
        Bundle args = new Bundle();
        args.putString("user", user);
        dialog.setArguments(args);
        dialog.show(fragmentManager, "TERMS CONDITION");

        // The listener is attached to the fragment after show has been requested.
        dialog.setListenerTerms(listener);
    }

    public void showTermsCondition(FragmentManager fragmentManager){
        NewTermsConditionDialog dialog = new NewTermsConditionDialog();
        Bundle args = new Bundle();
        dialog.setArguments(args);
        dialog.show(fragmentManager, "TERMS CONDITION");

        dialog.setListenerTerms(null);
    }

    public void showPrivacyPolicy(FragmentManager fragmentManager){
        PrivacyPolicyDialog dialog = new PrivacyPolicyDialog();
        Bundle args = new Bundle();
        dialog.setArguments(args);
        dialog.show(fragmentManager, "PRIVACY POLICY DIALOG");

        dialog.setListenerTerms(null);
    }


    public void createPrivacyPolicyDialog(FragmentManager fragmentManager, String user, TermsUtility.ListenerTerms listener){
        PrivacyPolicyDialog dialog = new PrivacyPolicyDialog();
        Bundle args = new Bundle();
        args.putString("user", user);
        dialog.setArguments(args);
        dialog.show(fragmentManager, "PRIVACY POLICY DIALOG");

        dialog.setListenerTerms(listener);
    }

    public void createSupportForm(FragmentManager fragmentManager, String tag) {
        CreateSupportForm dialog_new = new CreateSupportForm();
        // Without a tag the dialog gets no arguments at all, rather than an empty bundle.
        if (tag != null) {
            Bundle args = new Bundle();
            args.putString("TAG", tag);
            dialog_new.setArguments(args);
        }
        try {
            dialog_new.show(fragmentManager, "CONTACT_SUPPORT");
        } catch (Exception e) { Log.i("ERROR", e.toString()); }
    }

    public void showHelpCenter(FragmentManager fragmentManager) {
        HelpCenterDialog dialog = new HelpCenterDialog();
        Bundle args = new Bundle();
        dialog.setArguments(args);
        dialog.show(fragmentManager, "HELP CENTER DIALOG");
    }

}
