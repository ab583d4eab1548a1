// Stand-in for the ad library: what the ad service tells the game.
package com.chartboost.sdk;

public interface ChartBoostDelegate {
	void didFailToLoadInterstitial();
}
