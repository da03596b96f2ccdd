/*
 * Shows a full-screen contact form for name, email and message and, once the input passes
 * checkEditText, sends a support request through FirebaseApi. onCreateDialog reads the optional
 * "TAG" and "SN" arguments into fields, and onViewCreated binds the views and wires the close and
 * send buttons. The send path builds the tag list, then createSupportRequest adds device and
 * account details as custom fields, starts the request and shows the progress bar. Each API
 * callback hides the bar and shows an alert. The success alert's button also closes the form,
 * while the failure alert closes only itself, so the typed input stays for another try.
 */
package com.dalrenor.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.dalrenor.repository.TataFirebaseRepository;
import com.dalrenor.service.FirebaseApi;
import com.dalrenor.tata.R;
import com.dalrenor.utilities.Log;

import java.util.HashMap;

public class CreateSupportForm extends DialogFragment {

    /**
     * Top-level ticket keys. Only TICKET_FIELD_CF_* keys are used in the shown code, as
     * custom-field keys.
     */
    private static final String TICKET_FIELD_DESCRIPTION = "description";
    private static final String TICKET_FIELD_NAME = "name";
    private static final String TICKET_FIELD_EMAIL = "email";
    private static final String TICKET_FIELD_TAGS = "tags";

    private static final String TICKET_FIELD_CF_SERIAL = "serial";
    private static final String TICKET_FIELD_CF_OS = "os";
    private static final String TICKET_FIELD_CF_APPVERSION = "appVersion";
    private static final String TICKET_FIELD_CF_PHONEMODEL = "phoneModel";
    private static final String TICKET_FIELD_CF_USERID = "userId";
    private static final String TICKET_FIELD_CF_NUMBEROFTATA = "numberOfTata";
    /**
     * Bound in onViewCreated and read by checkEditText and the send handler, so neither may run
     * before the view exists.
     */
    EditText editName;
    EditText editEmail;
    EditText editMessage;
    String serialNumber;
    /**
     * Optional extra ticket tag from the "TAG" argument; null means only the three fixed tags are
     * sent.
     */
    String tag;
    private ProgressBar progressBar;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // getArguments() returns null when the fragment was created without a bundle; catching the
        // exception makes that case equal to an absent key.
        try {
            tag = getArguments().getString("TAG", null);
        } catch (NullPointerException exception) {
            tag = null;
        }
        // With no bundle or no "SN" key the serial is "", and createSupportRequest then leaves the
        // serial field out.
        try {
            serialNumber = getArguments().getString("SN", "");
        } catch (NullPointerException exception) {
            serialNumber = "";
        }

        RelativeLayout layout = new RelativeLayout(getActivity());
        layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The empty override means back is handled only by the key listener below.
        Dialog dialog = new Dialog(getActivity()){
            @Override
            public void onBackPressed() {
            }
        };
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_background_app));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Returning true consumes the back key, so the dialog closes through dismiss() and the
        // event goes no further. Other keys fall through with false.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });


        return dialog;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout to use as dialog or embedded fragment
        return inflater.inflate(R.layout.contact_support_form, container);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button btn = view.findViewById(R.id.button_send);
        ImageView close_dialog = view.findViewById(R.id.close_dialog);

        close_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateSupportForm.this.dismiss();
            }
        });


        editName = view.findViewById(R.id.editName);
        editEmail = view.findViewById(R.id.editEmail);
        editMessage = view.findViewById(R.id.editMessage);

        progressBar = view.findViewById(R.id.loadingPanel);
        progressBar.setVisibility(View.GONE);

        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A non-null result means validation failed: nothing is sent and the message shows.
                String errorMessage = checkEditText();
                if (errorMessage == null) {
                    String name = editName.getText().toString();
                    String mail = editEmail.getText().toString();
                    String msg = editMessage.getText().toString();
                    // Without a tag three tags are sent. With a tag "x" the array becomes
                    // {"mobile", "x", "accoppiamentoandroid", "tata"}, so the extra tag is always
                    // second.
                    String[] tags = new String[]{"mobile", "accoppiamentoandroid", "tata"};
                    if (tag != null) tags = new String[]{"mobile", tag, "accoppiamentoandroid", "tata"};
                    createSupportRequest(name, mail, msg, tags);
                } else {
                    new AlertDialog.Builder(getActivity()).setMessage(errorMessage)
                            .setNeutralButton(R.string.support_ok, null).show();
                }

            }
        });

    }

    /**
     * Returns null when valid, otherwise the localized error text to show. Each field needs at
     * least 2 characters and the email must contain "@". Length is checked before "@", so name "A"
     * with email "ab" yields error_request rather than the email error. "ab", "a@", "hi" passes.
     */
    private String checkEditText() {
        if (editName.getText() != null && editEmail.getText() != null && editMessage.getText() != null) {
            if (editName.getText().toString().length() > 1 && editEmail.getText().toString().length() > 1 && editMessage.getText().toString().length() > 1) {
                if (!editEmail.getText().toString().contains("@")) {
                    return getString(R.string.error_request_email);
                }
            } else {
                return getString(R.string.error_request);
            }
        } else {
            return getString(R.string.error_request);
        }

        return null;
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Gathers device and account details, hands everything to FirebaseApi with a listener, and
     * shows the spinner. The result comes back only through the listener's two callbacks.
     */
    public void createSupportRequest(String name, String email, String message, String[] tags) {

        FirebaseApi firebaseApi = new FirebaseApi();

        HashMap<String, Object> customFields = new HashMap<String, Object>();

        // The serial is added only when it is non-empty, so the ticket carries no blank serial
        // field.
        if (serialNumber != null && !serialNumber.isEmpty()) {
            customFields.put(TICKET_FIELD_CF_SERIAL, serialNumber);
        }


        // OS release and phone model come from android.os.Build at send time.
        customFields.put(TICKET_FIELD_CF_OS, Build.VERSION.RELEASE);

        // The app version is a fixed string here, not read from the package info.
        String version = "1.6.7";
        customFields.put(TICKET_FIELD_CF_APPVERSION, version);

        customFields.put(TICKET_FIELD_CF_PHONEMODEL, Build.MODEL);

        // Takes the uid of the repository's current user, so a signed-in user is expected when
        // sending.
        String uid = TataFirebaseRepository.getInstance(getActivity()).getCurrentUser().getUid();
        customFields.put(TICKET_FIELD_CF_USERID, uid);

        // The count field is always sent as 0.
        customFields.put(TICKET_FIELD_CF_NUMBEROFTATA, 0);


        // Both callbacks post to the UI thread before touching views or showing alerts. A form
        // closed before the answer arrives shows nothing.
        firebaseApi.createSupportRequest(message, name, email, tags, customFields, new FirebaseApi.ResponseListener() {
            @Override
            public void onSuccess(int id, Object body) {
                // getActivity() is null once the fragment has detached, so a late answer shows
                // nothing.
                Activity activity = getActivity();
                if (activity == null) return;
                // operations on the UI thread with the body
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because the fragment can detach between posting the
                        // Runnable and its run.
                        if (getActivity() == null) return;
                        hideProgressBar();

                        AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
                        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);

                        String okTitle = getActivity().getResources().getString(R.string.support_ok);
                        String messageInfo = getActivity().getResources().getString(R.string.success_request_zendesk);


                        SpannableString finalMsgSuccess = new SpannableString(messageInfo);
                        int initStringId = messageInfo.indexOf("email");


                        alert.setMessage(finalMsgSuccess);
                        // OK closes the alert and then the form itself, ending the flow after a
                        // successful send.
                        alert.setButton(android.app.AlertDialog.BUTTON_NEUTRAL, okTitle,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        dismiss();
                                    }
                                });

                        alert.show();

                    }
                });

            }

            @Override
            public void onFailure(int id, Object body) {
                Activity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) return;
                        hideProgressBar();

                        AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
                        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);

                        String okTitle = getActivity().getResources().getString(R.string.support_ok);
                        String messageInfo = getActivity().getResources().getString(R.string.failed_request_zendesk);


                        alert.setMessage(messageInfo);
                        // On failure only the alert closes, so the form and its input stay for a
                        // retry.
                        alert.setButton(android.app.AlertDialog.BUTTON_NEUTRAL, okTitle,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                        alert.show();
                    }
                });
            }
        });

        // Shown after the request is handed off. Each callback hides it again through
        // hideProgressBar.
        progressBar.setVisibility(View.VISIBLE);
    }


    /**
     * Null-guarded and catch-all, so hiding never throws into a callback; any exception is only
     * logged under "EXC".
     */
    private void hideProgressBar() {
        try {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);

            }
        } catch (Exception e) {

            Log.i("EXC", e.getMessage());
        }
    }
}
