package com.evriren.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Forwards the Play app's billing broadcasts (RESPONSE_CODE, IN_APP_NOTIFY, PURCHASE_STATE_CHANGED, as the manifest
// filters them) to BillingService with their extras
public class BillingReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context aContext, Intent aIntent)
	{
		aContext.startService(new Intent(aIntent.getAction()).setClass(aContext, BillingService.class).putExtras(aIntent));
	}
}
