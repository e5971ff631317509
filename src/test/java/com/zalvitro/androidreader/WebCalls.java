package com.zalvitro.androidreader;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Records every page load and JavaScript call that the app sends into its web views, in order. */
@Implements(WebView.class)
public class WebCalls extends ShadowWebView {
	public static final List<String> calls = new ArrayList<>();

	@Implementation
	@Override
	protected void loadUrl(String url) {
		calls.add("load " + url);
		super.loadUrl(url);
	}

	@Implementation
	@Override
	protected void evaluateJavascript(String script, ValueCallback<String> callback) {
		calls.add(script);
		super.evaluateJavascript(script, callback);
	}
}
