/*
 * Sends a password reset email for the typed address through the Firebase auth that
 * TataFirebaseRepository returns. A tap on submit first checks that the field is not null or
 * empty. An empty field only puts an error on its input layout and does not call Firebase. When
 * the request completes, success shows a dialog whose OK closes the screen. A failure shows a
 * dialog that only dismisses, so the user stays on the form.
 */
package com.dalrenor.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.dalrenor.repository.TataFirebaseRepository;
import com.dalrenor.tata.R;
import com.dalrenor.utilities.CustomizeAppBar;
import com.dalrenor.utilities.widget.EditTextWidget;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;

public class ForgotPassword extends AppCompatActivity {

	private CustomizeAppBar appbar;


	private TextInputLayout ti_email;
	private Button button_send;
	EditTextWidget email;


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password);

		//set up appbar
		appbar = new CustomizeAppBar(this);

		email = findViewById(R.id.email);
		ti_email = findViewById(R.id.ti_email);
		// Gives the email widget its enclosing input layout, the same layout that receives the
		// empty field error below.
		email.setAddTextChangedListener(ti_email);
		button_send = findViewById(R.id.forget_submit);

		button_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only null or empty input is rejected here, and the address format is not checked
				// before the request is sent.
				if (email.checkNotNullorEmpty(email.getValue()))
					TataFirebaseRepository.getInstance(ForgotPassword.this)
							.getAuth()
							.sendPasswordResetEmail(email.getValue())
							.addOnCompleteListener(new OnCompleteListener<Void>() {
								@Override
								public void onComplete(Task<Void> task) {
									// Only this success path finishes the activity, and only after
									// the user presses OK.
									if (task.isSuccessful()) {
										AlertDialog alertDialog = new AlertDialog.Builder(ForgotPassword.this).setMessage(getString(R.string.forgotpwdsendedsuccess)).create();
										alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.ok),
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
														finish();
													}
												});
										alertDialog.show();
									} else {
										// Network failures are told apart only by this substring
										// of the exception message, in any case. Any other failure
										// gets the generic error text.
										if (task.getException().getMessage().toLowerCase().contains("network error")) {
											AlertDialog alertDialog = new AlertDialog.Builder(ForgotPassword.this).setMessage(getString(R.string.mustconnection2internet)).create();
											alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.ok),
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															// Dismisses without finishing, so the user can
															// resend once connected.
															dialog.dismiss();

														}
													});
											alertDialog.show();
										} else {
											AlertDialog alertDialog = new AlertDialog.Builder(ForgotPassword.this).setMessage(getString(R.string.error_something_problem)).create();
											alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.ok),
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															dialog.dismiss();
														}
													});
											alertDialog.show();
										}
									}
								}
							});
				else
					ti_email.setError(getString(R.string.fields_cant_empty));
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				// Any item other than home returns false and is left to the default menu handling.
				return false;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		finish();
	}

}
