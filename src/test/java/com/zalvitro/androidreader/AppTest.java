package com.zalvitro.androidreader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import utils.Base64Encoder;


/** Launches BaseActivity as Android does and plays the web app; WebCalls records what it sends back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebCalls.class)
public abstract class AppTest {
	protected ActivityController<BaseActivity> controller;
	protected BaseActivity activity;

	@Before
	public void resetHost() {
		WebCalls.calls.clear();
		BillingClient.reset();
	}

	protected BaseActivity launch() {
		return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	protected BaseActivity launch(Intent intent) {
		controller = Robolectric.buildActivity(BaseActivity.class, intent).setup();
		activity = controller.get();
		idle();
		return activity;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The calls and loads sent since the last clear that start with prefix. */
	protected static List<String> sent(String prefix) {
		List<String> found = new ArrayList<>();
		for (String call : WebCalls.calls) {
			if (call.startsWith(prefix)) {
				found.add(call);
			}
		}
		return found;
	}

	/** The JavaScript last run in the main web view. */
	protected String mainJs() {
		return shadowOf((WebView) activity.mainFragment.getView()).getLastEvaluatedJavascript();
	}

	/** The dialog last shown, once the main looper has run. */
	protected static AlertDialog dialog() {
		idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	protected static String text(Object view) {
		return ((TextView) view).getText().toString();
	}

	protected static String b64(String text) {
		return Base64Encoder.encode(text);
	}

	/** Changes a config.json value for this test only (Reader loads config.json anew for each test). */
	protected static void setConfig(String key, Object value) throws Exception {
		Field values = utils.Config.class.getDeclaredField("values");
		values.setAccessible(true);
		((JSONObject) values.get(null)).put(key, value);
	}
}
