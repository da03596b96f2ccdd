/*
 * Links a phone number to the signed-in Firebase user through SMS verification, then stores that
 * number through the repository and navigates on. onCreate wires the views, the number validator
 * and the PhoneAuthProvider callbacks. onStart either leaves at once or resets the screen. A
 * single start button drives the flow: its current label (get code, verify, retry, continue) picks
 * the action in onClick, and updateUI relabels it after each Firebase callback, so the label acts
 * as the flow state. mVerificationInProgress and phoneNumber survive recreation through the saved
 * bundle, and onStart restarts verification when the flag was set.
 */
package com.dalrenor.ui.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.dalrenor.TataApp;
import com.dalrenor.repository.TataFirebaseRepository;
import com.dalrenor.tata.R;
import com.dalrenor.utilities.CustomizeAppBar;
import com.dalrenor.utilities.Log;
import com.dalrenor.utilities.NavigationUtility;
import com.dalrenor.utilities.PhoneNumberValidationUtility;
import com.dalrenor.utilities.widget.EditTextWidget;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.auth.UserInfo;
import com.hbb20.CountryCodePicker;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class AddPhoneNumberActivity extends AppCompatActivity implements View.OnClickListener {

	private static final String TAG = "PhoneAuthActivity";
	/**
	 * Bundle keys for the two values saved in onSaveInstanceState and read back in
	 * onRestoreInstanceState.
	 */
	private static final String KEY_VERIFY_IN_PROGRESS = "key_verify_in_progress";

	/**
	 * State codes only select a case in updateUI, so they just need to be distinct from each
	 * other.
	 */
	private static final int STATE_INITIALIZED = 1;
	private static final int STATE_CODE_SENT = 2;
	private static final int STATE_VERIFY_FAILED = 3;
	private static final int STATE_VERIFY_SUCCESS = 4;
	private static final int STATE_SIGNIN_FAILED = 5;
	private static final int STATE_SIGNIN_SUCCESS = 6;
	private static final int STATE_SIGNIN_FAILED_COLLISION = 8;
	private static final int ALREADY_PHONE_SIGNIN = 7;

	private static final String PHONE_TO_VERIFY = "phone_to_verify";

	private FirebaseAuth mAuth;
	/**
	 * Set true by startPhoneNumberVerification and cleared when the callbacks report completion or
	 * failure; it is saved so onStart can restart verification after the activity is recreated.
	 */
	private boolean mVerificationInProgress = false;
	/**
	 * Given by onCodeSent and combined with the typed code to build a credential; it stays null
	 * until a code has been sent.
	 */
	private String mVerificationId;
	/**
	 * Given by onCodeSent and handed to resendVerificationCode so Firebase sends a new SMS instead
	 * of reusing the pending one.
	 */
	private PhoneAuthProvider.ForceResendingToken mResendToken;
	private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;
	/**
	 * Full number with leading plus taken from the picker when a code is requested or on continue;
	 * it is kept across recreation.
	 */
	private String phoneNumber;

	PhoneNumberValidationUtility phoneValidation;

	private CountryCodePicker countryCodePicker;
	private AppCompatEditText phoneEditText;
	private ImageView img_validator;

	private EditTextWidget editCodeText;
	private Button mStartButton;
	RelativeLayout insertCode;
	LinearLayout insertNumber;
	private TextInputLayout textInputLayout;
	LinearLayout layoutVerifyOk;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_phone_number2);
		new CustomizeAppBar(this);

		// Restoring here, rather than waiting for the framework call that follows onStart, makes
		// the verify flag available when onStart reads it.
		if (savedInstanceState != null) {
			onRestoreInstanceState(savedInstanceState);
		}

		layoutVerifyOk = findViewById(R.id.layout_verify_ok);
		insertCode = findViewById(R.id.insertCode);
		insertNumber = findViewById(R.id.insertNumber);
		insertNumber.setVisibility(View.VISIBLE);
		insertCode.setVisibility(View.GONE);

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

			// Only a valid number enables the start button and clears the error. The handler uses
			// mStartButton and textInputLayout, which are assigned only after ccValidator is wired
			// below.
			@Override
			public void onNumberEntered(boolean valid) {
				if (!valid) {
					img_validator.setVisibility(View.GONE);
					mStartButton.setEnabled(false);
				} else {
					img_validator.setVisibility(View.GONE);
					textInputLayout.setError(null);
					mStartButton.setEnabled(true);
				}
			}

			@Override
			public void onValidationError() {
			}
		});
		phoneValidation.ccValidator(countryCodePicker, phoneEditText);

		textInputLayout = findViewById(R.id.ti_number);
		mStartButton = findViewById(R.id.getcode);
		editCodeText = findViewById(R.id.editCode);

		textInputLayout.setOnClickListener(this);
		mStartButton.setOnClickListener(this);

		// Any non-empty code enables the button and an empty one disables it; both paths clear the
		// error and the icon.
		editCodeText.setAddTextChangedListener(new EditTextWidget.TextListener() {
			@Override
			public void listener(String text) {
				Timber.i("code length %d", text.length());
				if (text.length() > 0) {
					mStartButton.setEnabled(true);
					textInputLayout.setError(null);
					resetIconEditText();

				} else {
					mStartButton.setEnabled(false);
					textInputLayout.setError(null);
					resetIconEditText();
				}
			}
		});

		mAuth = TataFirebaseRepository.getInstance(this).getAuth();

		// onVerificationCompleted fires when Firebase verifies without manual entry and links at
		// once. onVerificationFailed turns two known exception types into messages. onCodeSent
		// stores the id and token and switches to code entry.
		mCallbacks =
				new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
					@Override
					public void onVerificationCompleted(PhoneAuthCredential credential) {
						Timber.d("onVerificationCompleted:" + credential);
						mVerificationInProgress = false;
						updateUI(STATE_VERIFY_SUCCESS, credential);
						signInWithPhoneAuthCredential(credential);
					}

					@Override
					public void onVerificationFailed(FirebaseException e) {
						Timber.w("onVerificationFailed " + e);
						mVerificationInProgress = false;
						// Other exception types set no error text but still restore the get-code
						// label through STATE_VERIFY_FAILED.
						if (e instanceof FirebaseAuthInvalidCredentialsException) {
							addIconOnEditText(false);
							textInputLayout.setError(getString(R.string.error_invalid_phone_number));
						} else if (e instanceof FirebaseTooManyRequestsException) {
							addIconOnEditText(false);
							textInputLayout.setError(getString(R.string.phoneauth_generic_error));
						}
						updateUI(STATE_VERIFY_FAILED);
					}

					@Override
					public void onCodeSent(String verificationId,
										   PhoneAuthProvider.ForceResendingToken token) {
						Timber.d("onCodeSent: %s", verificationId);
						mVerificationId = verificationId;
						mResendToken = token;
						updateUI(STATE_CODE_SENT);
					}
				};
	}

	@Override
	public void onStart() {
		super.onStart();

		// Move on if the user already has a linked phone number, otherwise update UI accordingly.
		FirebaseUser currentUser = TataFirebaseRepository.getInstance(this).getCurrentUser();
		boolean hasPhoneProvider = false;
		// currentUser is dereferenced directly, so this screen expects a signed-in user. The flag
		// turns true if any provider entry is "phone".
		for (UserInfo info : currentUser.getProviderData()) {
			if ("phone".equals(info.getProviderId())) {
				hasPhoneProvider = true;
			}
		}
		// Skipping ahead needs both a phone number and a phone provider; otherwise
		// updateUI(FirebaseUser) shows success if a number exists, else the initial state.
		if (currentUser.getPhoneNumber() != null && hasPhoneProvider)
			updateUI(ALREADY_PHONE_SIGNIN);
		else
			updateUI(currentUser);

		// If the phone number was being verified and the number is valid, resume the verification.
		if (mVerificationInProgress && countryCodePicker.isValidFullNumber()) {
			startPhoneNumberVerification(countryCodePicker.getFullNumberWithPlus());
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(KEY_VERIFY_IN_PROGRESS, mVerificationInProgress);
		outState.putString(PHONE_TO_VERIFY, phoneNumber);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mVerificationInProgress = savedInstanceState.getBoolean(KEY_VERIFY_IN_PROGRESS);
		phoneNumber = savedInstanceState.getString(PHONE_TO_VERIFY);
	}

	/**
	 * Firebase waits up to 60 seconds for auto-retrieval, and the results arrive through
	 * mCallbacks bound to this activity.
	 */
	private void startPhoneNumberVerification(String phoneNumber) {
		PhoneAuthProvider.getInstance().verifyPhoneNumber(
				phoneNumber,        // Phone number to verify
				60,                 // Timeout duration
				TimeUnit.SECONDS,   // Unit of timeout
				this,               // Activity (for callback binding)
				mCallbacks);        // OnVerificationStateChangedCallbacks
		mVerificationInProgress = true;
	}

	/**
	 * The credential pairs the id from onCodeSent with the typed code; without a sent code the id
	 * is null.
	 */
	private void verifyPhoneNumberWithCode(String verificationId, String code) {
		PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
		signInWithPhoneAuthCredential(credential);
	}

	/**
	 * The same request as startPhoneNumberVerification plus the resend token, so Firebase sends a
	 * new SMS for the same number.
	 */
	private void resendVerificationCode(String phoneNumber,
										PhoneAuthProvider.ForceResendingToken token) {
		PhoneAuthProvider.getInstance().verifyPhoneNumber(
				phoneNumber,        // Phone number to verify
				60,                 // Timeout duration
				TimeUnit.SECONDS,   // Unit of timeout
				this,               // Activity (for callback binding)
				mCallbacks,         // OnVerificationStateChangedCallbacks
				token);             // ForceResendingToken from callbacks
	}

	/**
	 * Links the credential to the current user instead of signing in, so the phone becomes another
	 * provider on the same account. Success shows the continue state, and failures map to error
	 * states.
	 */
	private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {
		mAuth.getCurrentUser().linkWithCredential(credential)
				.addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
					@Override
					public void onComplete(Task<AuthResult> task) {
						if (task.isSuccessful()) {
							Timber.d(TAG + "%s", "signInWithCredential:success");

							FirebaseUser user = task.getResult().getUser();
							updateUI(STATE_SIGNIN_SUCCESS, user);
						} else {
							Timber.w(TAG + "%s", "signInWithCredential:failure " + task.getException());
							// An invalid code also falls into the else of the collision check
							// below, so STATE_SIGNIN_FAILED is applied a second time; the error
							// text set here remains.
							if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
								textInputLayout.setError(getString(R.string.invalidCode));
								updateUI(STATE_SIGNIN_FAILED);
							}
							// The number is already linked to a different account; that state
							// swaps the button's click listener to return to number entry.
							if (task.getException() instanceof FirebaseAuthUserCollisionException) {
								textInputLayout.setError(getString(R.string.error_phoneaccount_already_used));
								updateUI(STATE_SIGNIN_FAILED_COLLISION);
							} else {
								updateUI(STATE_SIGNIN_FAILED);
							}
						}
					}
				});
	}

	/**
	 * Every overload ends in the three-argument method. This one fills in the current auth user,
	 * so the final enableViews runs whenever someone is signed in.
	 */
	private void updateUI(int uiState) {
		updateUI(uiState, mAuth.getCurrentUser(), null);
	}

	/**
	 * A user with a non-empty phone number gets the success screen, and anyone else, including
	 * null, gets the initial number entry.
	 */
	private void updateUI(FirebaseUser user) {
		if (user != null && user.getPhoneNumber() != null && !user.getPhoneNumber().isEmpty()) {
			Timber.i("PHONE %s", "" + user.getPhoneNumber().isEmpty());
			updateUI(STATE_SIGNIN_SUCCESS, user);
		} else {
			updateUI(STATE_INITIALIZED);
		}
	}

	private void updateUI(int uiState, FirebaseUser user) {
		updateUI(uiState, user, null);
	}

	private void updateUI(int uiState, PhoneAuthCredential cred) {
		updateUI(uiState, null, cred);
	}

	/**
	 * Each case changes only the views it names, so what else is on screen depends on the previous
	 * state; for example STATE_VERIFY_FAILED relabels the button but leaves the code panel as it
	 * was.
	 */
	private void updateUI(int uiState, FirebaseUser user, PhoneAuthCredential cred) {
		switch (uiState) {
			case STATE_INITIALIZED:
				// Initialized state, show only the phone number field and start button
				textInputLayout.setError(null);
				enableViews(textInputLayout);

				insertNumber.setVisibility(View.VISIBLE);
				insertCode.setVisibility(View.GONE);
				insertNumber.setEnabled(true);
				editCodeText.setEnabled(false);
				layoutVerifyOk.setVisibility(View.INVISIBLE);
				break;
			case STATE_CODE_SENT:
				// Code sent state, show the verification field
				textInputLayout.setError(null);
				insertNumber.setVisibility(View.GONE);
				insertCode.setVisibility(View.VISIBLE);
				insertNumber.setEnabled(false);
				editCodeText.setEnabled(true);
				resetIconEditText();
				editCodeText.setHint(R.string.insert_code_hint);
				editCodeText.setText("");

				enableViews(textInputLayout);

				mStartButton.setText(getString(R.string.verifyRequired));


				break;
			case STATE_VERIFY_FAILED:
				// Verification has failed, show all options
				mStartButton.setText(getString(R.string.getcode));
				mStartButton.setEnabled(true);
				break;
			case STATE_VERIFY_SUCCESS:
				// Verification has succeeded, proceed to firebase sign in
				if (cred != null) {
					if (cred.getSmsCode() != null) {
						addIconOnEditText(true);
						editCodeText.setText(cred.getSmsCode());
						mStartButton.setText(getString(R.string.phone_continue));


					} else {
						editCodeText.setHint(R.string.insert_code_hint);
					}
				}


				break;
			case STATE_SIGNIN_FAILED:
				// The retry label routes the next click to verifying the typed code again with the
				// stored id.
				mStartButton.setText(getString(R.string.retryRequired));
				addIconOnEditText(false);

				break;
			case STATE_SIGNIN_SUCCESS:
				addIconOnEditText(true);
				mStartButton.setText(getString(R.string.phone_continue));
				layoutVerifyOk.setVisibility(View.VISIBLE);
				break;
			case ALREADY_PHONE_SIGNIN:
				NavigationUtility.getInstance().startActivityFromAddPhoneNumber(this);
				break;
			case STATE_SIGNIN_FAILED_COLLISION:
				mStartButton.setText(getString(R.string.retryRequired));

				// Replaces the activity as the click listener. One tap restores number entry and
				// the get-code label, then reinstalls onClick so the normal label dispatch works
				// again.
				mStartButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						insertNumber.setVisibility(View.VISIBLE);
						insertCode.setVisibility(View.GONE);
						insertNumber.setEnabled(true);
						editCodeText.setEnabled(false);
						addIconOnEditText(true);
						textInputLayout.setError(null);
						mStartButton.setText(getString(R.string.getcode));
						mStartButton.setOnClickListener(AddPhoneNumberActivity.this::onClick);
					}
				});

				addIconOnEditText(false);
				break;
		}

		if (user != null) {
			enableViews(textInputLayout);
		}
	}

	/**
	 * Reads the code field and turns the reason code from isValidNumber into a message: 0 invalid
	 * number, 1 bad prefix, 2 missing prefix.
	 */
	private boolean validatePhoneNumber() {

		final String phoneNumberText = editCodeText.getText().toString();
		if (TextUtils.isEmpty(phoneNumberText)) {
			addIconOnEditText(false);
			textInputLayout.setError(getString(R.string.error_invalid_phone_number));
			return false;
		}

		Pair<Boolean, Integer> is_validated = isValidNumber(phoneNumberText);

		if (!is_validated.first) {
			addIconOnEditText(false);
			if (is_validated.second == 0) {
				textInputLayout.setError(getString(R.string.error_invalid_phone_number));
			}
			if (is_validated.second == 1) {
				textInputLayout.setError(getString(R.string.error_invalid_prefix));
			}
			if (is_validated.second == 2) {
				textInputLayout.setError(getString(R.string.error_missing_prefix));
			}
			return false;
		}

		return true;
	}

	private void enableViews(View... views) {
		for (View v : views) {
			v.setEnabled(true);
		}
	}

	private void disableViews(View... views) {
		for (View v : views) {
			v.setEnabled(false);
		}
	}

	@Override
	public void onClick(View v) {


		if (v.getId() == R.id.getcode) {

			// The button is disabled first so repeated taps don't start duplicate requests;
			// callbacks and the icon helpers enable it again.
			final Button b = (Button) v;
			b.setEnabled(false);

			if (b.getText().equals(getText(R.string.getcode))) {
				// An invalid number returns with the button still disabled, until the validator
				// reports a valid number and enables it.
				if (!countryCodePicker.isValidFullNumber()) {
					img_validator.setImageDrawable(getResources().getDrawable(R.drawable.ic_error_icon));
					img_validator.setVisibility(View.VISIBLE);
					textInputLayout.setError(getString(R.string.error_invalid_phone_number));
					return;
				}
				// With an empty field no request is sent and the button stays disabled.
				if (phoneEditText.length() > 0) {
					phoneNumber = countryCodePicker.getFullNumberWithPlus();
					startPhoneNumberVerification(phoneNumber);
				}

			} else if (b.getText().equals(getString(R.string.newCodeRequired))) {
				resendVerificationCode(phoneNumber, mResendToken);
			} else if (b.getText().equals(getString(R.string.verifyRequired))) {
				String code = editCodeText.getText().toString();
				// This checks the picker's number, not the code; the typed code goes to
				// getCredential as it is.
				if (TextUtils.isEmpty(countryCodePicker.getFullNumberWithPlus())) {
					textInputLayout.setError(getString(R.string.error_phone_empty));
					return;
				} else {
					verifyPhoneNumberWithCode(mVerificationId, code);
				}
			} else if (b.getText().equals(getString(R.string.phone_continue))) {
				phoneNumber = countryCodePicker.getFullNumberWithPlus();
				// The number is stored through the repository. On failure the flow still moves on
				// if the auth user already has a phone number; otherwise the error is shown and the
				// button enabled again.
				TataFirebaseRepository.getInstance(AddPhoneNumberActivity.this).updatePhoneNumber(FirebaseAuth.getInstance().getUid(), phoneNumber, new TataFirebaseRepository.FirebaseListener() {
					@Override
					public void onSuccess() {
						NavigationUtility.getInstance().startActivityFromAddPhoneNumber(AddPhoneNumberActivity.this);
					}

					@Override
					public void onFailure() {
						// The auth user already having a number is treated as enough to go on,
						// even though storing the number failed.
						if (FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber() != null) {
							NavigationUtility.getInstance().startActivityFromAddPhoneNumber(AddPhoneNumberActivity.this);
						} else {
							textInputLayout.setError(getString(R.string.error_something_problem));
							b.setEnabled(true);
						}
					}
				});

			} else if (b.getText().equals(getString(R.string.retryRequired))) {
				// Retries with the stored verification id and whatever code is now in the field.
				String code = editCodeText.getText().toString();
				verifyPhoneNumberWithCode(mVerificationId, code);
			}
		}
	}

	/**
	 * Shows a success or error icon as the field's error drawable without message text. setError
	 * with a drawable needs its bounds set first, hence setBounds. Both paths enable the start
	 * button.
	 */
	public void addIconOnEditText(boolean success) {
		Drawable right = ContextCompat.getDrawable(this, R.drawable.ic_success_icon);
		if (!success) {
			right = ContextCompat.getDrawable(this, R.drawable.ic_error_icon);
		} else {
			editCodeText.setError(null);
			editCodeText.setError(null, right);
		}
		right.setBounds(new Rect(0, 0, right.getIntrinsicWidth(), right.getIntrinsicHeight()));
		editCodeText.setError(null, right);
		mStartButton.setEnabled(true);
	}

	/**
	 * Removes any icon and enables the start button again.
	 */
	public void resetIconEditText() {
		editCodeText.setError(null, null);
		mStartButton.setEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		// super finishes this activity first; the sign-out that follows opens the login screen
		// only if it succeeds, and on failure nothing more happens.
		super.onBackPressed();


		TataFirebaseRepository.getInstance(this).signOut(new TataFirebaseRepository.FirebaseListener() {
			@Override
			public void onSuccess() {
				startActivity(new Intent(AddPhoneNumberActivity.this, LoginActivity.class));
				finish();
			}

			@Override
			public void onFailure() {

			}
		});

	}

	/**
	 * Returns (true, -1) for a valid number, (false, 2) for a missing prefix, (false, 1) for an
	 * unknown prefix and (false, 0) otherwise. For example, "0039..." becomes "+39..." before
	 * parsing, and a bare "3331234567" parsed with no region fails with INVALID_COUNTRY_CODE,
	 * giving (false, 2).
	 */
	public Pair<Boolean, Integer> isValidNumber(String number) {
		Pair<Boolean, Integer> res = new Pair<Boolean, Integer>(false, 0);
		if (number.startsWith("00")) {
			number = "+" + number.substring(2);
		}

		// A new PhoneNumberUtil is built from the application context on every call.
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.createInstance(TataApp.getApplication());
		try {
			Phonenumber.PhoneNumber parsedNumber = phoneUtil.parse(number, null);
			phoneUtil.format(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);

			if (phoneUtil.isValidNumber(parsedNumber)) {

				String country_code = "" + parsedNumber.getCountryCode();
				String national_number = "" + parsedNumber.getNationalNumber();
				String ph = "" + parsedNumber.getNationalNumber();
				Log.i("NATIONAL", country_code + " " + ph + " " + national_number);
				res = new Pair<Boolean, Integer>(true, -1);
			} else {
				// A number that parses but is invalid leaves res at (false, 0); the stripped local
				// number does not change it.
				if (number.startsWith("+")) {
					try {
						number = number.substring(("+" + parsedNumber.getCountryCode()).length());
					} catch (Exception err) {
						res = new Pair<Boolean, Integer>(false, 0);
					}
				}
			}
		} catch (NumberParseException e) {
			e.printStackTrace();
			// Every other parse error type keeps the default (false, 0).
			if (e.getErrorType().equals(NumberParseException.ErrorType.INVALID_COUNTRY_CODE)) {
				if (!number.startsWith("00") && !number.startsWith("+")) {
					res = new Pair<Boolean, Integer>(false, 2);
				} else {
					res = new Pair<Boolean, Integer>(false, 1);
				}
			}
		}
		return res;
	}
}
