/*
 * Web fragment whose client calls the activity's onInAppBrowserPageChanged each time a page
 * finishes loading.
 */
package com.zalvitro.androidreader.fragments;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvitro.androidreader.BaseActivity;

public class InAppBrowserFragment extends BaseWebFragment
{

	public InAppBrowserFragment() {
	}

	@Override
	protected WebViewClient createWebViewClient() {
		return new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Tell the activity so it can update the title
				if (getActivity() != null) {
					((BaseActivity) getActivity()).onInAppBrowserPageChanged();
				}
			}
		};
	}

}
