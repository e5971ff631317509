/*
 * Web fragment that loads the wrapper page with goToTab=settings as soon as it is created.
 */
package com.zalvitro.androidreader.fragments;

import android.net.Uri;
import android.os.Bundle;

public class SettingsFragment extends BaseWebFragment
{

	public SettingsFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri uri = Uri.parse(WRAPPER_PAGE).buildUpon()
				.appendQueryParameter("goToTab", "settings")
				.build();
		// The web view does not exist yet at this point, so loadUrl queues the load until it does.
		loadUrl(uri.toString());
	}

}
