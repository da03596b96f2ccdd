/*
 * First setup step: the user types the device IMEI, which is stored in the host activity and sent
 * to the server to associate it with the device's serial number. The continue button is enabled
 * only while the text is exactly 15 characters, and any edit hides an earlier error. The server's
 * reply code picks what happens next: the e-mail check step, the start of activation, an inline
 * IMEI error, or an error screen. This step also sets the activity's back handler and shows the
 * back button.
 */
package com.dalrenor.ui.tbabyfragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dalrenor.model.DeviceType;
import com.dalrenor.model.Tata;
import com.dalrenor.service.FirebaseApi;
import com.dalrenor.tata.R;
import com.dalrenor.ui.activity.TBabySetupActivity;
import com.dalrenor.ui.listeners.ButtonListener;
import com.dalrenor.utilities.Log;

public class TBabySetupInsertImeiFragment extends Fragment implements  ButtonListener {

    private Context context;
    private Button button;
    private TextView error;
    private Tata tata;
    private ProgressBar progressBar;

    private ImageView trackimo_img_device;

    public static TBabySetupInsertImeiFragment newInstance() {
        return new TBabySetupInsertImeiFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View rootView = inflater.inflate(R.layout.tbaby_start_setup, container, false);

        error = rootView.findViewById(R.id.tbaby_start_error_imei);
        // INVISIBLE keeps the view's layout space, so showing the error later doesn't shift the
        // screen.
        error.setVisibility(View.INVISIBLE);
        tata = ((TBabySetupActivity)getActivity()).getTata();
        trackimo_img_device = rootView.findViewById(R.id.trackimo_img_device);

        // DOKODOKO devices show their own hint image; all other types show the default one.
        if(tata.getDeviceType() == DeviceType.DOKODOKO.getValue()){
            trackimo_img_device.setImageResource(R.drawable.ic_insert_mamori_id);
        } else {
            trackimo_img_device.setImageResource(R.drawable.ic_insert_trackimo_id);
        }

        final EditText edit_imei = rootView.findViewById(R.id.edit_imei);
        edit_imei.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                Log.i("IMEI", s.toString());
                // Only the length is checked, not the characters: 15 enables the button, while 14
                // or 16 disables it. The button field is assigned further down in onCreateView,
                // before the user can type.
                button.setEnabled(s.length() == 15);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Any edit hides the error shown for a rejected IMEI.
                error.setVisibility(View.INVISIBLE);
            }
        });

        button = rootView.findViewById(R.id.button_continue);
        // Disabled until the text watcher sees 15 characters.
        button.setEnabled(false);
        progressBar = rootView.findViewById(R.id.loadingPanel);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar.setVisibility(View.VISIBLE);
                ((TBabySetupActivity)getActivity()).setImei(edit_imei.getText().toString());

                FirebaseApi firebaseApi = new FirebaseApi();

                // Both callbacks post their work with runOnUiThread on the context kept in
                // onAttach, because they change views and switch fragments.
                firebaseApi.associateTBaby(tata.getSerialNumber(), ((TBabySetupActivity)getActivity()).getImei(), new FirebaseApi.ResponseListener() {
                    @Override
                    public void onSuccess(int code, Object response) {
                        ((TBabySetupActivity) context).runOnUiThread(new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The setup may have been closed while the request was out.
                                if (getActivity() == null) return;
                                progressBar.setVisibility(View.GONE);

                                // 200 and 202 lead to the e-mail check step, while 208 skips it
                                // and goes straight to activation. Any other success code only
                                // hides the progress bar.
                                if(code == 200 || code == 202){
                                    ((TBabySetupActivity)getActivity()).chooseFragment(TBabySetupActivity.TBABY_SETUP_CHECK_EMAIL);
                                }

                                if(code == 208){
                                    ((TBabySetupActivity)getActivity()).chooseFragment(TBabySetupActivity.TBABY_SETUP_START_ACTIVATION);
                                }

                            }
                        }));
                    }

                    @Override
                    public void onFailure(int code, Object errorMessage) {
                        ((TBabySetupActivity) context).runOnUiThread(new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The setup may have been closed while the request was out.
                                if (getActivity() == null) return;
                                progressBar.setVisibility(View.GONE);
                                // A 404 is split by message text: "IMEI" shows the inline error
                                // and keeps the user here, and "tataID" opens the device error
                                // screen. A 404 message with neither only hides the progress bar.
                                if(code == 404){
                                    if(((String)errorMessage).contains("IMEI")){
                                        showError();
                                    }
                                    if(((String)errorMessage).contains("tataID")){
                                        ((TBabySetupActivity)getActivity()).chooseFragment(TBabySetupActivity.TBABY_SETUP_TATA_ERROR);
                                    }
                                } else if(code == 403){
                                    // A 403 whose message contains "tata" opens the device error
                                    // screen, and one containing "trackisafe" opens the tracker
                                    // error screen. A 403 with neither only hides the progress
                                    // bar.
                                    if(((String)errorMessage).contains("tata")){
                                        ((TBabySetupActivity)getActivity()).chooseFragment(TBabySetupActivity.TBABY_SETUP_TATA_ERROR);
                                    }
                                    if(((String)errorMessage).contains("trackisafe")){
                                        ((TBabySetupActivity)getActivity()).chooseFragment(TBabySetupActivity.TBABY_SETUP_TRACKIMO_ERROR);
                                    }
                                } else if(code == 406){
                                    ((TBabySetupActivity)getActivity()).chooseFragment(TBabySetupActivity.TBABY_SETUP_TATA_ERROR);
                                } else {
                                    ((TBabySetupActivity)getActivity()).chooseFragment(TBabySetupActivity.TBABY_SETUP_TATA_ERROR);
                                }

                            }
                        }));
                    }
                });
            }
        });

        ((TBabySetupActivity)getActivity()).setOnBackPressedListener(new TBabySetupActivity.OnBackPressedListener() {
            // Back on this first step closes the whole setup activity. The e-mail step keeps this
            // listener after this fragment is detached, so it uses the context kept at attach.
            @Override
            public void doBack() {
                ((TBabySetupActivity) context).finish();
            }
        });

        ((TBabySetupActivity)getActivity()).showBackButton();

        return rootView;
    }

    /**
     * Keeps the user on this step so the IMEI can be corrected.
     */
    private void showError(){
        error.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onButtonClicked(View view) {
        Log.i("button", "button_clicked");
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
