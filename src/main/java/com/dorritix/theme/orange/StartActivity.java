/*
 * Initializes the StartApp ad SDK, then hands activity creation to the inherited MainActivity
 * setup.
 */
package com.dorritix.theme.orange;

import android.os.Bundle;

import com.startapp.sdk.adsbase.StartAppSDK;
import com.dorritix.theme.MainActivity;

public class StartActivity extends MainActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Runs before super.onCreate, so SDK initialization comes before the inherited setup.
		StartAppSDK.init(this,"YOUR_STARTAPP_APP_ID",true);

		super.onCreate(savedInstanceState);

	}
}
