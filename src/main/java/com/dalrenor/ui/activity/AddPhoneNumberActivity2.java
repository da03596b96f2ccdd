/*
 * Shows the same layout as AddPhoneNumberActivity but wires only the country picker and the number
 * field to PhoneNumberValidationUtility, with no verification or buttons.
 */
package com.dalrenor.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;

import com.dalrenor.tata.R;
import com.dalrenor.utilities.PhoneNumberValidationUtility;
import com.hbb20.CountryCodePicker;

public class AddPhoneNumberActivity2 extends AppCompatActivity {

    PhoneNumberValidationUtility phoneValidation;

    private CountryCodePicker countryCodePicker;
    private AppCompatEditText phoneEditText;
    private ImageView img_validator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_phone_number2);

        countryCodePicker = findViewById(R.id.countryCodePicker);
        phoneEditText = findViewById(R.id.phoneEdit);
        img_validator = findViewById(R.id.validate_img);

        phoneValidation = new PhoneNumberValidationUtility();
        phoneValidation.init(new PhoneNumberValidationUtility.ListenerOnPhoneValidation() {
            @Override
            public void onValidationSuccess(String noTelpon) {

            }

            @Override
            public void onCountryCodeChanged(String code) {

            }

            @Override
            public void onNumberEntered(boolean valid) {
                // Only the invalid case is handled, and nothing here shows the image again, so
                // once hidden it stays hidden.
                if (!valid) {
                    img_validator.setVisibility(View.GONE);
                }
            }

            @Override
            public void onValidationError() {
            }
        });
        // Called after init, the same order AddPhoneNumberActivity uses.
        phoneValidation.ccValidator(countryCodePicker, phoneEditText);


    }
}
