/*
 * Holds one edition's data as read by Gson from the editions JSON, plus values that EditionList
 * writes over it later (owned flag, price, key, URLs, decryption key). EditionList keys its map by
 * getEditionId and derives SKUs from that ID.
 */
package com.zalvitro.androidreader.billing;

public class Edition
{
	private long editionId;
	private String articleViewUrl;
	private String contentDecryptionKey;
	private String key;
	private String url;
	private String wrapperZipUrl;
	private String price;
	private boolean access;
	/**
	 * Set from the JSON, and later only ever set to true by EditionList when a matching owned
	 * purchase is applied.
	 */
	private boolean owned;
	private String name;

	public boolean getAccess()
	{
		return this.access;
	}

	public String getArticleViewUrl()
	{
		return this.articleViewUrl;
	}

	public String getContentDecryptionKey()
	{
		return this.contentDecryptionKey;
	}

	/**
	 * Boxes the long so EditionList can use it directly as a Long map key.
	 */
	public Long getEditionId()
	{
		return this.editionId;
	}

	/**
	 * True only for a non-null, non-empty key.
	 */
	boolean getHasKey()
	{
		return this.key != null && !this.key.equals("");
	}

	boolean getIsOwned()
	{
		return this.owned;
	}

	public String getKey()
	{
		return this.key;
	}

	/**
	 * Builds the SKU from the ID, so edition 42 gives "edition42".
	 */
	public String getSku()
	{
		return PurchaseUtils.skuFromEditionId(editionId);
	}

	public String getUrl()
	{
		return this.url;
	}

	public String getWrapperZipUrl()
	{
		return this.wrapperZipUrl;
	}

	public void setArticleViewUrl(String articleViewUrl)
	{
		this.articleViewUrl = articleViewUrl;
	}

	public void setContentDecryptionKey(String contentDecryptionKey)
	{
		this.contentDecryptionKey = contentDecryptionKey;
	}

	void setIsOwned(boolean isOwned)
	{
		this.owned = isOwned;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	void setPrice(String price)
	{
		this.price = price;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public void setWrapperZipUrl(String wrapperZipUrl)
	{
		this.wrapperZipUrl = wrapperZipUrl;
	}
}
