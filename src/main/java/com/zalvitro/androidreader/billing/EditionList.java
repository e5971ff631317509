/*
 * Keeps the editions parsed from Base64-encoded JSON in a map keyed by edition ID, and lays
 * per-edition data on top from maps keyed by Long ID or by SKU string. Each update method stores
 * its map and applies it through applyToEditions to the matching editions. loadEditions replaces
 * every Edition object and then re-applies only the stored owned items, prices and keys. The set
 * methods add one entry to the stored map and re-apply the whole map. getEncodedEditions and
 * loadEncodedEditions serialize and restore the list in the same Base64 JSON form.
 */
package com.zalvitro.androidreader.billing;

import com.google.gson.Gson;

import utils.Base64Decoder;
import utils.Base64Encoder;
import utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditionList
{
	/**
	 * Maps a Long edition ID to its Edition. It is rebuilt from scratch by each loadEditions call.
	 */
	private Map editions;
	private Map prices;
	private Map keys;
	/**
	 * The last maps passed to each update, kept so that later set calls or reloads can apply them
	 * again.
	 */
	private Map ownedItems;
	private Map urls;
	private Map wrapperZipUrls;
	private Map articleViewUrls;
	private Map contentDecryptionKeys;
	private static final Gson gson = new Gson();

	private interface EditionCallback
	{
		public void apply(Object value, Edition matchedEdition);
	}

	/**
	 * Needed because an anonymous EditionCallback cannot change a local int, so the count lives in
	 * a field of this holder object.
	 */
	private class PurchasableCounter
	{
		private int count = 0;

		public int getCount()
		{
			return count;
		}

		public void increment()
		{
			this.count += 1;
		}
	}

	private EditionList(String encodedEditions)
	{
		loadEditions(encodedEditions);
	}

	/**
	 * A null input yields null instead of a list.
	 */
	public static EditionList fromEncodedJson(String encodedJson)
	{
		if (encodedJson == null)
		{
			return null;
		}
		return new EditionList(Base64Decoder.decode(encodedJson));
	}

	/**
	 * Resolves each map key to an edition ID. Long keys are used as they are. String keys are
	 * parsed, so "edition42" becomes 42. Keys of any other type stay at 0. IDs of 0 or less, or
	 * IDs with no edition, are skipped silently.
	 */
	private synchronized void applyToEditions(Map valuesMap, EditionCallback callback)
	{
		if (valuesMap == null || valuesMap.isEmpty())
		{
			return;
		}

		for (Object mapEntryObj : valuesMap.entrySet())
		{
			Map.Entry mapEntry = (Map.Entry) mapEntryObj;
			Object mapEntryKey = mapEntry.getKey();
			Long editionId = 0L;
			if (mapEntryKey instanceof Long)
			{
				editionId = (Long) mapEntryKey;
			}
			else if (mapEntryKey instanceof String)
			{
				editionId = PurchaseUtils.parseEditionId((String) mapEntryKey);
			}

			if (editionId > 0L && editions.containsKey(editionId))
			{
				callback.apply(mapEntry.getValue(), (Edition) editions.get(editionId));
			}
		}
	}

	private synchronized String serializeEditions()
	{
		return gson.toJson(editions.values().toArray());
	}

	/**
	 * Later duplicate IDs in the JSON overwrite earlier ones. On first construction the stored
	 * maps are still null, so the three updates only log.
	 */
	private synchronized void loadEditions(String json)
	{
		editions = new HashMap();
		Edition[] loadedEditions = gson.fromJson(json, Edition[].class);
		for (Edition edition : loadedEditions)
		{
			editions.put(edition.getEditionId(), edition);
		}

		// Only owned items, prices and keys are re-applied to the fresh editions. URLs, wrapper
		// zip URLs, article view URLs and decryption keys are not.
		updateOwnedItems(ownedItems);
		updatePrices(prices);
		updateKeys(keys);
	}

	private void updateArticleViewUrls(Map newArticleViewUrls)
	{
		if (newArticleViewUrls == null)
		{
			Logger.info("EditionList", "No article view urls to update editions list with");
			return;
		}

		articleViewUrls = newArticleViewUrls;
		applyToEditions(newArticleViewUrls, new EditionCallback()
		{
			public void apply(Object articleViewUrl, Edition edition)
			{
				edition.setArticleViewUrl((String) articleViewUrl);
			}
		});

		Logger.info("EditionList", "Updated stored editions list with article view urls (" + newArticleViewUrls.size() + " article view urls).");
	}

	private void updateContentDecryptionKeys(Map newDecryptionKeys)
	{
		if (newDecryptionKeys == null)
		{
			Logger.info("EditionList", "No content decryption key to update editions list with");
			return;
		}

		contentDecryptionKeys = newDecryptionKeys;
		applyToEditions(newDecryptionKeys, new EditionCallback()
		{
			public void apply(Object decryptionKey, Edition edition)
			{
				edition.setContentDecryptionKey((String) decryptionKey);
			}
		});

		Logger.info("EditionList", "Updated stored editions list with content decryption keys (" + newDecryptionKeys.size() + " content decryption keys).");
	}

	private void updateKeys(Map newKeys)
	{
		// Unlike the URL updates, an empty map is also rejected here, so it does not replace the
		// stored keys.
		if (newKeys == null || newKeys.isEmpty())
		{
			Logger.info("EditionList", "No keys to update editions list with");
			return;
		}

		keys = newKeys;
		applyToEditions(newKeys, new EditionCallback()
		{
			public void apply(Object key, Edition edition)
			{
				edition.setKey((String) key);
			}
		});

		Logger.info("EditionList", "Updated stored editions list with keys (" + newKeys.size() + " keys).");
	}

	private void updateUrls(Map newUrlList)
	{
		if (newUrlList == null)
		{
			Logger.info("EditionList", "No urls to update editions list with");
			return;
		}

		urls = newUrlList;
		applyToEditions(newUrlList, new EditionCallback()
		{
			public void apply(Object url, Edition edition)
			{
				edition.setUrl((String) url);
			}
		});

		Logger.info("EditionList", "Updated stored editions list with urls (" + newUrlList.size() + " urls).");
	}

	private void updateWrapperZipUrls(Map newWrapperZipUrls)
	{
		if (newWrapperZipUrls == null)
		{
			Logger.info("EditionList", "No wrapper zip urls to update editions list with");
			return;
		}

		wrapperZipUrls = newWrapperZipUrls;
		applyToEditions(newWrapperZipUrls, new EditionCallback()
		{
			public void apply(Object wrapperZipUrl, Edition edition)
			{
				edition.setWrapperZipUrl((String) wrapperZipUrl);
			}
		});

		Logger.info("EditionList", "Updated stored editions list with wrapper zip urls (" + newWrapperZipUrls.size() + " wrapper zip urls).");
	}

	public synchronized List getEditionIds()
	{
		ArrayList editionList = new ArrayList();
		editionList.addAll(editions.keySet());
		return editionList;
	}

	/**
	 * Not synchronized. It is true only for a known edition whose key is non-null and non-empty.
	 */
	public boolean hasKey(Long editionId)
	{
		return editions.containsKey(editionId) && ((Edition) editions.get(editionId)).getHasKey();
	}

	public synchronized String getEncodedEditions()
	{
		return Base64Encoder.encode(serializeEditions());
	}

	/**
	 * Returns one SKU per edition, for example ID 7 gives "edition7", in HashMap order.
	 */
	public synchronized List getSkus()
	{
		ArrayList skuList = new ArrayList();
		for (Object edition : editions.values())
		{
			String sku = ((Edition) edition).getSku();
			skuList.add(sku);
		}
		return skuList;
	}

	/**
	 * An unknown ID is not purchasable, and neither is an edition that is owned or already has
	 * access.
	 */
	public boolean isPurchasable(Long editionId)
	{
		if (!editions.containsKey(editionId))
		{
			return false;
		}

		Edition edition = (Edition) editions.get(editionId);
		return !edition.getIsOwned() && !edition.getAccess();
	}

	/**
	 * The set methods pass a Long key, so applyToEditions takes its Long branch. The whole stored
	 * map is then re-applied, not just the new entry.
	 */
	public void setArticleViewUrl(Long editionId, String articleViewUrl)
	{
		if (articleViewUrls == null)
		{
			articleViewUrls = new HashMap();
		}

		articleViewUrls.put(editionId, articleViewUrl);
		updateArticleViewUrls(articleViewUrls);
	}

	public void setContentDecryptionKey(Long editionId, String contentDecryptionKey)
	{
		if (contentDecryptionKeys == null)
		{
			contentDecryptionKeys = new HashMap();
		}

		contentDecryptionKeys.put(editionId, contentDecryptionKey);
		updateContentDecryptionKeys(contentDecryptionKeys);
	}

	public void loadEncodedEditions(String encodedEditions)
	{
		loadEditions(Base64Decoder.decode(encodedEditions));
	}

	public void setKey(Long editionId, String key)
	{
		if (keys == null)
		{
			keys = new HashMap();
		}
		keys.put(editionId, key);
		updateKeys(keys);
	}

	public void setUrl(Long editionId, String url)
	{
		if (urls == null)
		{
			urls = new HashMap();
		}

		urls.put(editionId, url);
		updateUrls(urls);
	}

	/**
	 * Values must be this package's Purchase. SKU-keyed maps such as
	 * PurchaseInventory.getVerifiedPurchases fit this shape. Only a purchase state of 0 marks an
	 * edition owned, and nothing here resets the flag to false.
	 */
	public synchronized void updateOwnedItems(Map ownedItemsMap)
	{
		if (ownedItemsMap == null || ownedItemsMap.isEmpty())
		{
			Logger.info("EditionList", "No owned items to update editions list with");
			return;
		}

		ownedItems = ownedItemsMap;

		applyToEditions(ownedItemsMap, new EditionCallback()
		{
			public void apply(Object ownedItem, Edition edition)
			{
				if (((Purchase) ownedItem).getPurchaseState() == 0)
				{
					edition.setIsOwned(true);
				}
			}
		});

		Logger.info("EditionList", "Updated stored edition list with owned items (" + ownedItemsMap.size() + " owned items).");
	}

	/**
	 * Values must be the library's SkuDetails, keyed by SKU, as PurchaseInventory.getSkuDetails
	 * returns them. The counter records how many matched an edition. For example, 5 details of
	 * which 3 match editions logs "3 out of 5".
	 */
	public void updatePrices(Map availableItemsMap)
	{
		if (availableItemsMap == null || availableItemsMap.isEmpty())
		{
			Logger.info("EditionList", "No available items to update editions list with");
			return;
		}

		prices = availableItemsMap;

		final PurchasableCounter counter = new PurchasableCounter();

		applyToEditions(availableItemsMap, new EditionCallback()
		{
			public void apply(Object skuDetail, Edition edition)
			{
				com.android.billingclient.api.SkuDetails itemDetails = (com.android.billingclient.api.SkuDetails) skuDetail;
				edition.setPrice(itemDetails.getPrice());
				Logger.info("EditionList", String.format("Setting price for edition %s as %s", edition.getEditionId(), itemDetails.getPrice()));
				counter.increment();
			}
		});

		Logger.info("EditionList", String.format("Updated stored edition list with prices (%s out of %s purchasable items).", counter.getCount(), availableItemsMap.size()));
	}

	public void setWrapperZipUrl(Long editionId, String wrapperZipUrl)
	{
		if (wrapperZipUrls == null)
		{
			wrapperZipUrls = new HashMap();
		}

		wrapperZipUrls.put(editionId, wrapperZipUrl);
		updateWrapperZipUrls(wrapperZipUrls);
	}
}
