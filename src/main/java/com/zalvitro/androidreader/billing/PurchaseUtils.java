/*
 * Converts between edition IDs and SKUs of the form "edition" followed by the ID.
 */
package com.zalvitro.androidreader.billing;

import utils.Logger;

public abstract class PurchaseUtils
{
	/**
	 * Strips every "edition" substring and parses the rest, so "edition42" becomes 42. A
	 * non-numeric remainder logs a warning and returns 0, which EditionList skips.
	 */
	static long parseEditionId(String sku)
	{
		long editionId = 0;
		try
		{
            editionId = Long.parseLong(sku.replace("edition", ""));
        }
        catch (NumberFormatException e)
        {
            Logger.warn("PurchaseUtils", "Cannot retrieve edition ID from sku '"+sku+"'");
        }
        return editionId;
    }

    /**
     * Inverse of parseEditionId: 42 gives "edition42".
     */
    public static String skuFromEditionId(Long editionId)
    {
        return "edition" + editionId;
    }
}
