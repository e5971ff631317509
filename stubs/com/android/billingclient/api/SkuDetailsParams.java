/* Stand-in for the Play billing client's SkuDetailsParams class, answering as a store where nothing is paid. */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class SkuDetailsParams
{
    private final List<String> skusList;

    private SkuDetailsParams(List<String> skusList)
    {
        this.skusList = skusList;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public List<String> getSkusList()
    {
        return skusList;
    }

    public static final class Builder
    {
        private List<String> skusList;

        private Builder()
        {
        }

        public Builder setSkusList(List<String> skusList)
        {
            this.skusList = skusList == null ? null : new ArrayList<String>(skusList);
            return this;
        }

        /** Only in-app products are sold here, so the type is not kept. */
        public Builder setType(String type)
        {
            return this;
        }

        public SkuDetailsParams build()
        {
            return new SkuDetailsParams(skusList);
        }
    }
}
