/*
 * Connects a CountryCodePicker to its carrier-number edit text and reports typing, keyboard
 * actions and validity changes to one ListenerOnPhoneValidation. Typing flows through
 * afterTextChanged, the Next and Done keys go through the editor-action listener, and the picker's
 * own validity callback runs alongside them. The two setup methods differ only in the starting
 * number: ccValidator starts empty, and ccValidatorContacts keeps text already in the field. The
 * prefix, phone and country fields are shared between setup and the text watcher. Every callback
 * checks the listener for null, so events that happen before init are dropped.
 */
package com.dalrenor.utilities;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.dalrenor.TataApp;
import com.hbb20.CountryCodePicker;

public class PhoneNumberValidationUtility {

    /**
     * Calling code with plus: the picker's default at setup, then the selected country's code
     * after a focused edit.
     */
    String prefix;
    /**
     * Full number with plus after setup or after a focused edit; afterTextChanged compares it with
     * the raw field text.
     */
    String phone;
    /**
     * Selected country's name code; stays null until the first focused edit.
     */
    String country;
    /**
     * Read when each event fires, so calling init again redirects all later events.
     */
    ListenerOnPhoneValidation onPhoneValidation;

    public void init(ListenerOnPhoneValidation listenerOnPhoneValidation){
        onPhoneValidation = listenerOnPhoneValidation;
    }

    /**
     * Call once per picker and field pair: addTextChangedListener adds another watcher on each
     * call, while the setOn... listeners replace earlier ones.
     */
    public void ccValidator(CountryCodePicker ccp, final AppCompatEditText editTextCarrierNumber) {
        ccp.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected() {
            }
        });
        // Lets the picker read this field when it builds the full number and checks validity.
        ccp.registerCarrierNumberEditText(editTextCarrierNumber);

        // The number starts from the default code plus an empty number, so a default of "+44"
        // gives "+44".
        prefix = ccp.getDefaultCountryCodeWithPlus();
        phone = "";
        ccp.setAutoDetectedCountry(false);
        ccp.setFullNumber(prefix + phone);

        editTextCarrierNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                if(s!=null){
                    // The field holds digits without the code, so it rarely equals phone; for
                    // example "7911123456" differs from "+447911123456", and the three fields are
                    // refreshed. The focus check keeps changes made while the field is unfocused
                    // from overwriting them.
                    if(!text.equals(phone) && editTextCarrierNumber.hasFocus() ){
                        phone = ccp.getFullNumberWithPlus();
                        prefix = ccp.getSelectedCountryCodeWithPlus();
                        country = ccp.getSelectedCountryNameCode();
                    }
                    // Sent on every change, focused or not, and true means only that the field is
                    // non-empty, not that the number is valid.
                    if(onPhoneValidation!=null){
                        onPhoneValidation.onNumberEntered(!text.isEmpty());
                    }
                }
            }
        });

        editTextCarrierNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Masking strips flag bits from actionId so that only the action itself is
                // compared.
                switch (actionId & EditorInfo.IME_MASK_ACTION) {


                    case EditorInfo.IME_ACTION_NEXT:
                        // Next only hides the keyboard; it does no validation.
                        InputMethodManager imm = (InputMethodManager) TataApp.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(editTextCarrierNumber.getWindowToken(), 0);
                        break;

                    case EditorInfo.IME_ACTION_DONE:
                        // Done is the only path that reports an error, and the keyboard is hidden
                        // whether the number is valid or not.
                        if (ccp.isValidFullNumber()) {
                            Log.i("number valid",ccp.getFullNumberWithPlus());

                            if(onPhoneValidation!=null){
                                onPhoneValidation.onValidationSuccess(ccp.getFullNumberWithPlus());
                            }
                        } else {
                            if(onPhoneValidation!=null){
                                onPhoneValidation.onValidationError();
                            }
                        }
                        InputMethodManager imm1 = (InputMethodManager) TataApp.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm1.hideSoftInputFromWindow(editTextCarrierNumber.getWindowToken(), 0);
                        break;
                    default:
                }
                // Returning true consumes every action, including unhandled ones, so the system
                // does not apply its own default handling.
                return true;


            }
        });

        ccp.setPhoneNumberValidityChangeListener(new CountryCodePicker.PhoneNumberValidityChangeListener() {
            @Override
            public void onValidityChanged(boolean isValidNumber) {
                Log.i("isValidNumber",isValidNumber+"");
                // Only the change to valid is reported, so onValidationSuccess can arrive here and
                // again on Done for the same number.
                if (isValidNumber) {

                    if(onPhoneValidation!=null){
                        onPhoneValidation.onValidationSuccess(ccp.getFullNumberWithPlus());
                    }
                }
            }
        });


    }

    /**
     * Same wiring as ccValidator, but any number already in the field is kept as the starting
     * value.
     */
    public void ccValidatorContacts(CountryCodePicker ccp, final AppCompatEditText editTextCarrierNumber) {
        ccp.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected() {
            }
        });
        ccp.registerCarrierNumberEditText(editTextCarrierNumber);

        prefix = ccp.getDefaultCountryCodeWithPlus();
        // With the field holding "7911123456" and a default of "+44", the picker is given
        // "+447911123456".
        if (editTextCarrierNumber.getText().length() == 0) {
            phone = "";
        } else {
            phone = editTextCarrierNumber.getText().toString();
        }
        ccp.setAutoDetectedCountry(false);
        ccp.setFullNumber(prefix + phone);
        // phone is read back from the picker so that it holds the picker's full number rather than
        // the raw field text.
        phone = ccp.getFullNumberWithPlus();

        // The watcher is attached after setFullNumber, so any field change made during setup sends
        // no onNumberEntered.
        editTextCarrierNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                if(s!=null){
                    if(!text.equals(phone) && editTextCarrierNumber.hasFocus() ){
                        phone = ccp.getFullNumberWithPlus();
                        prefix = ccp.getSelectedCountryCodeWithPlus();
                        country = ccp.getSelectedCountryNameCode();
                    }
                    if(onPhoneValidation!=null){
                        onPhoneValidation.onNumberEntered(!text.isEmpty());
                    }
                }
            }
        });

        editTextCarrierNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                switch (actionId & EditorInfo.IME_MASK_ACTION) {


                    case EditorInfo.IME_ACTION_NEXT:
                        InputMethodManager imm = (InputMethodManager) TataApp.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(editTextCarrierNumber.getWindowToken(), 0);
                        break;

                    case EditorInfo.IME_ACTION_DONE:
                        if (ccp.isValidFullNumber()) {
                            Log.i("number valid",ccp.getFullNumberWithPlus());

                            if(onPhoneValidation!=null){
                                onPhoneValidation.onValidationSuccess(ccp.getFullNumberWithPlus());
                            }
                        } else {
                            if(onPhoneValidation!=null){
                                onPhoneValidation.onValidationError();
                            }
                        }
                        InputMethodManager imm1 = (InputMethodManager) TataApp.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm1.hideSoftInputFromWindow(editTextCarrierNumber.getWindowToken(), 0);
                        break;
                    default:
                }
                return true;


            }
        });

        ccp.setPhoneNumberValidityChangeListener(new CountryCodePicker.PhoneNumberValidityChangeListener() {
            @Override
            public void onValidityChanged(boolean isValidNumber) {
                Log.i("isValidNumber",isValidNumber+"");
                if (isValidNumber) {

                    if(onPhoneValidation!=null){
                        onPhoneValidation.onValidationSuccess(ccp.getFullNumberWithPlus());
                    }
                }
            }
        });


    }



    /**
     * Receives the events from both setup methods; one number may arrive through
     * onValidationSuccess more than once.
     */
    public interface ListenerOnPhoneValidation{

        void onValidationSuccess(String phone);
        void onValidationError();
        void onNumberEntered(boolean number);
        void onCountryCodeChanged(String code);
    }
}
