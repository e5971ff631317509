/*
 * Main web fragment that resolves links against its current page and opens articles by loading the
 * wrapper page with query parameters.
 */
package com.zalvitro.androidreader.fragments;

import android.net.Uri;

import java.net.URI;
import java.net.URISyntaxException;

public class MainFragment extends BaseWebFragment
{

	public MainFragment() {
	}

	// Resolve a url against the current page
	public String resolvePage(String url) {
		String current = getCurrentUrl();
		if (current == null) return url;
		try {
			return new URI(current).resolve(url).toString();
		} catch (URISyntaxException | IllegalArgumentException e) {
			return url;
		}
	}

	// Open an article in the wrapper page
	public void openArticleView(String editionId, String articleId, boolean animate) {
		// Uri.Builder encodes each query value.
		Uri uri = Uri.parse(WRAPPER_PAGE).buildUpon()
				.appendQueryParameter("editionId", editionId)
				.appendQueryParameter("articleId", articleId)
				.appendQueryParameter("animate", String.valueOf(animate))
				.build();
		loadUrl(uri.toString());
	}

}
