/*
 * Requests a trial subscription for a region on a background thread, using the product id of the
 * region's price item. If the server call succeeds, the trial check is marked done. If the probe
 * result also succeeds, it is finalized with the region's latest issue and the task returns true.
 * Any other outcome, or any throwable, returns false. onPostExecute posts "evTrialAboActivated"
 * only on true.
 */
package com.obnomex.baseapp;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PTask;
import com.obnomex.p4p.ServerApi;
import com.obnomex.p4p.model.PriceItem;
import com.obnomex.p4p.model.Publication;

public class TrialAboActivationTask extends P4PTask
{

	@Override
	protected Object doInBackground(Object[] params)
	{
		try
		{
			// The first parameter is the region to activate.
			Publication region = (Publication) params[0];
			
			PriceItem price = region.getPriceItem(true);
			
			ServerApi.ApiResult ret = ServerApi.requestProbeAbo(region.getId(), price.getProductId());
			if(ret.success)
			{
				// Marked done whenever the request itself succeeds, even if the probe result then
				// reports failure.
				MMApp.get().trialAboCheckSetDone(true);
				ServerApi.ProbeAboResult result = (ServerApi.ProbeAboResult) ret.data;
				if(result.success)
				{
					App.get().finalizeProbeAboSuccess(region.getLatestIssue(), result, false);
					return true;
				}
			}
			
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
		return false;
		
	}
	
	@Override
	protected void onPostExecute(Object result)
	{
		if((Boolean)result)
		{
			EventBus.post("evTrialAboActivated", null);
		}
	}

	
}
