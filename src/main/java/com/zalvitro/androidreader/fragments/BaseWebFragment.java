package com.zalvitro.androidreader.fragments;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.zalvitro.androidreader.BaseActivity;
import com.zalvitro.androidreader.WebAppInterface;

import java.util.ArrayList;
import java.util.List;

public class BaseWebFragment extends Fragment
{

	// The web app's wrapper page, which the side, main and settings views and the deep links open
	public static final String WRAPPER_PAGE = "file:///android_asset/content/wrapper/index.html";

	protected WebView webView;

	// Loads and calls made before the view exists, run in order once it does
	private final List<Runnable> pending = new ArrayList<Runnable>();

	// First URL this fragment loaded
	private String startUrl;

	public BaseWebFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		webView = new WebView(inflater.getContext());
		webView.getSettings().setJavaScriptEnabled(true);
		// The file URIs handed to the web app (downloads, PDFs) open in the web views
		webView.getSettings().setAllowFileAccess(true);
		webView.addJavascriptInterface(new WebAppInterface((BaseActivity) getActivity()), WebAppInterface.NAME);
		webView.setWebViewClient(createWebViewClient());
		return webView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		List<Runnable> queued = new ArrayList<Runnable>(pending);
		pending.clear();
		for (Runnable action : queued) {
			action.run();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		webView = null;
	}

	// Hook for subclasses that need their own client
	protected WebViewClient createWebViewClient() {
		return new WebViewClient();
	}

	public void loadUrl(final String url) {
		runWhenReady(new Runnable() {
			@Override
			public void run() {
				if (startUrl == null) startUrl = url;
				webView.loadUrl(url);
			}
		});
	}

	// Run name(p1,p2,...) in the page; params are already JavaScript literals
	public void callWebMethod(String name, String... params) {
		StringBuilder js = new StringBuilder(name).append('(');
		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				if (i > 0) js.append(',');
				js.append(params[i]);
			}
		}
		js.append(')');
		final String script = js.toString();

		runWhenReady(new Runnable() {
			@Override
			public void run() {
				webView.evaluateJavascript(script, null);
			}
		});
	}

	// True while the web view is still on the first URL loaded
	public boolean isAtStartPage() {
		if (webView == null || startUrl == null) return true;
		return startUrl.equals(webView.getUrl());
	}

	public String getCurrentUrl() {
		return webView == null ? null : webView.getUrl();
	}

	// Run on the UI thread, queueing until the view exists
	private void runWhenReady(final Runnable action) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				if (webView == null) {
					pending.add(action);
				} else {
					action.run();
				}
			}
		};

		if (Looper.myLooper() == Looper.getMainLooper()) {
			task.run();
		} else {
			getActivity().runOnUiThread(task);
		}
	}

}
