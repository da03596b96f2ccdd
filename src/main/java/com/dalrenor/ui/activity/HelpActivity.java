/*
 * Help screen with two tappable sections. FAQ opens the help center and support opens the support
 * form, both through ControlDialog on the support fragment manager. On create it reads the Tata
 * and Tata list passed in the launching intent into fields.
 */
package com.dalrenor.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.dalrenor.model.Tata;
import com.dalrenor.tata.R;
import com.dalrenor.ui.dialog.ControlDialog;
import com.dalrenor.utilities.CustomizeAppBar;

import java.util.ArrayList;

public class HelpActivity extends TataActivity {
	private CustomizeAppBar appBar;
	private Tata tata;
	private ArrayList<Tata> tataList;
	private LinearLayout faq, support;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_help);

		appBar = new CustomizeAppBar(this, getString(R.string.presupport_title));

		tata = getTataByActivityIntent(this.getIntent());
		// Both values come from the intent through TataActivity helpers, in the same way as the
		// Tata above.
		tataList = getTataListByActivityIntent(this.getIntent());

		faq = findViewById(R.id.help_section_faq);
		support = findViewById(R.id.help_section_support);

		faq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ControlDialog.getInstance().showHelpCenter(getSupportFragmentManager());
			}
		});

		support.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ControlDialog.getInstance().createSupportForm(getSupportFragmentManager(), null);
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The toolbar home arrow reuses the back press path, which finishes the activity.
				onBackPressed();
				return true;
			default:
				// Any other menu item is left to the default handling.
				return false;
		}
	}

	@Override
	public void newDataReceived(String action, Tata tata) {

	}

}
