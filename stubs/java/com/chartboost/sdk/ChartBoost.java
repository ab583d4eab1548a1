// Stand-in for the ad library: no ad can be loaded here, so every interstitial fails.
package com.chartboost.sdk;

import android.content.Context;
import android.util.Log;

public class ChartBoost {
	private static ChartBoost shared;
	private String appId;
	private String appSignature;
	private ChartBoostDelegate delegate;

	public static ChartBoost getSharedChartBoost(Context context) {
		if (shared == null) {
			shared = new ChartBoost();
		}
		return shared;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setAppSignature(String appSignature) {
		this.appSignature = appSignature;
	}

	public void setDelegate(ChartBoostDelegate delegate) {
		this.delegate = delegate;
	}

	public void install() {
		Log.i("ChartBoost", "installed " + appId);
	}

	/**
	 * Reports failure at once; the real library fetches an ad over the network.
	 */
	public void showInterstitial() {
		if (delegate != null) {
			delegate.didFailToLoadInterstitial();
		}
	}
}
