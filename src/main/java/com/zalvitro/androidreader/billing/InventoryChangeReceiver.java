/*
 * Broadcast receiver that forwards every received broadcast to its listener's onInventoryChanged,
 * whatever the intent contains. With a null listener it does nothing.
 */
package com.zalvitro.androidreader.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import listeners.BillingSetupListener;

public class InventoryChangeReceiver extends BroadcastReceiver 
{
    private final BillingSetupListener listener;

    public InventoryChangeReceiver(BillingSetupListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) 
    {
        if (listener != null)
        {
            listener.onInventoryChanged();
        }
    }
}
