package utils;

import android.net.Uri;

import java.util.Set;

public class UrlParams {
	/** The URL without the query parameters named in keys; a URL with no query comes back as it is. */
	public static String removeParams(String url, Set<?> keys) {
		Uri uri = Uri.parse(url);
		if (uri.isOpaque() || uri.getQuery() == null) {
			return url;
		}
		Uri.Builder builder = uri.buildUpon().clearQuery();
		for (String name : uri.getQueryParameterNames()) {
			if (!keys.contains(name)) {
				for (String value : uri.getQueryParameters(name)) {
					builder.appendQueryParameter(name, value);
				}
			}
		}
		return builder.build().toString();
	}
}
