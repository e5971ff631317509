/*
 * Empty abstract class that declares no members and no behaviour.
 */
package com.zalvitro.androidreader.billing;

public abstract class BillingBase
{
}
