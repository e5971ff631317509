/*
 * A web fragment that, after the base class's creation work, loads the WRAPPER_PAGE address.
 */
package com.zalvitro.androidreader.fragments;

import android.os.Bundle;

public class SideFragment extends BaseWebFragment
{

	public SideFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadUrl(WRAPPER_PAGE);
	}

}
