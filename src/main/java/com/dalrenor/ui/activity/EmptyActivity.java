/*
 * Screen shown when there is no Tata yet; its plus image or a startSetup call opens setup:
 * SetupActivity when every permission is granted, SetupPermissionActivity otherwise. While resumed
 * it listens to PersistenceMng, and once a Tata is added it opens the detail screen with the new
 * list. Each resume also looks for a shared dynamic link, first in the launching intent and then
 * through SharedTataUtility, and shows the share dialog when one turns up.
 */
package com.dalrenor.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.dalrenor.listener.DynamicLinkListener;
import com.dalrenor.listener.OnTataListChange;
import com.dalrenor.manager.PersistenceMng;
import com.dalrenor.model.Tata;
import com.dalrenor.model.TataSharedDynamicLink;
import com.dalrenor.tata.R;
import com.dalrenor.utilities.Log;
import com.dalrenor.utilities.NavigationUtility;
import com.dalrenor.utilities.PermissionUtilities;
import com.dalrenor.utilities.SharedTataUtility;

import java.util.ArrayList;

public class EmptyActivity extends NavBarActivity implements OnTataListChange {

	ImageView plus;
	/**
	 * Last shared link found on resume, set either from the intent or later from the asynchronous
	 * intercept callback.
	 */
	TataSharedDynamicLink sharedLink;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Log.i("Fragment", "sono nell'empty");

		setDynamicLayout(R.layout.content_empty);

		plus = findViewById(R.id.image_plus);
		plus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				gotoTataSetup();
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Paired with the removal in onPause, so list callbacks arrive only while this screen is
		// in the foreground.
		PersistenceMng.getInstance().addOnTataListChangeListener(this);

		sharedLink = getDynamicLink(getIntent());
		if (sharedLink != null) {
			showSharedDialog(sharedLink);
		} else {
			// Reached only when the intent carried no link; a null result in onRetrieve shows
			// nothing.
			SharedTataUtility.getInstance().interceptDynamicLink(this, new
					DynamicLinkListener() {
						@Override
						public void onRetrieve(TataSharedDynamicLink sharedLink) {
							EmptyActivity.this.sharedLink= sharedLink;
							if (sharedLink != null) {
								showSharedDialog(EmptyActivity.this.sharedLink);
							}
						}

						@Override
						public void onCancel() {

						}
					});
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public void newDataReceived(String action, Tata tata) {

	}

	@Override
	protected void onPause() {
		super.onPause();
		PersistenceMng.getInstance().removeOnTataListChangeListener(this);
	}

	@Override
	public void startSetup(Tata tata) {
		// Kept in the inherited field so gotoTataSetup attaches it, with listTata, as intent
		// extras.
		this.tata = tata;
		gotoTataSetup();

	}

	public void gotoTataSetup() {

		Intent intent = new Intent(this, SetupPermissionActivity.class);

		// The permission check picks one of the two intents, and extras go onto whichever one was
		// chosen.
		intent = (PermissionUtilities.getInstance(this).allPermissionGranted()) ? new Intent(this, SetupActivity.class) : intent;
		if (tata != null) intent.putExtras(createExtraForIntent(tata, listTata));
		startActivity(intent);
	}

	@Override
	public void onTataAddedInList(ArrayList<Tata> tataList, Tata tata) {
		NavigationUtility.getInstance().startDetailByEmptyList(EmptyActivity.this, tata, tataList);
	}

	@Override
	public void onRemoveAllTata() {

	}

	@Override
	public void onTataRemoveInList(ArrayList<Tata> tataList, Tata tata) {

	}
}
