/*
 * Decodes a Base64 JSON verification reply into a result object through Gson, which fills the
 * private fields directly. Callers read the edition ID, the access key and URLs on success, and
 * the error fields and a localized message on failure.
 */
package com.zalvitro.androidreader.billing;

import com.google.gson.Gson;

import utils.Base64Decoder;
import utils.StringResources;

public class PurchaseVerificationResult
{
	private long editionId;
	private String articleViewUrl;
	private String contentDecryptionKey;
	private String key;
	private int errorCode;
	private int errorStatus;
	private String errorThrown;
	private String url;
	private String wrapperZipUrl;
	private String purchaseVerificationType;
	private boolean success;
	private boolean requestFailed;
	private static final Gson gson = new Gson();

	public static PurchaseVerificationResult createFromEncodedJson(String encodedJson)
	{
		String json = Base64Decoder.decode(encodedJson);
		return gson.fromJson(json, PurchaseVerificationResult.class);
	}

	private PurchaseVerificationResult()
	{
		super();
	}

	public String getAccessKey()
	{
		return key;
	}

	public String getArticleViewUrl()
	{
		return articleViewUrl;
	}

	public String getContentDecryptionKey()
	{
		return contentDecryptionKey;
	}

	public long getEditionId()
	{
		return editionId;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public int getErrorStatus()
	{
		return errorStatus;
	}

	public String getErrorThrown()
	{
		return errorThrown;
	}

	/**
	 * A status from 500 to 599 maps to the internal-server-error string. Anything else, including
	 * 0 when the JSON has no status, maps to the generic one. For example, 503 gives the
	 * internal-server-error message and 404 gives the generic one.
	 */
	public String getMessageForErrorStatus()
	{
		int errorStatus = getErrorStatus();
		if (errorStatus >= 500 && errorStatus < 600)
		{
			return StringResources.getString("purchasing.errors.verificationFailed.internalServerError");
		}

		return StringResources.getString("purchasing.errors.verificationFailed.genericError");
	}

	public String getPurchaseVerificationType()
	{
		return purchaseVerificationType;
	}

	public String getUrl()
	{
		return this.url;
	}

	public String getWrapperZipUrl()
	{
		return this.wrapperZipUrl;
	}

	/**
	 * True only for a non-null, non-empty key.
	 */
	public boolean hasAccessKey()
	{
		return getAccessKey() != null && !getAccessKey().equals("");
	}

	/**
	 * Reflects the JSON requestFailed flag, kept apart from success, so a reply can report that
	 * the request never went out.
	 */
	public boolean requestFailedToSend()
	{
		return requestFailed;
	}

	public boolean verificationSucceeded()
	{
		return success;
	}
}
