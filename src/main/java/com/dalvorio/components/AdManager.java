/*
 * Declares an ad-handling API made of static helpers, a shared instance field and an adShown flag,
 * but every method body here is empty, so attaching, showing, hiding and releasing ads do nothing
 * and isAdReady always returns false.
 */
package com.dalvorio.components;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class AdManager {
	
	public static final String adAppId = "YOUR_AD_APP_ID";
	public static final String adPlacementId1 = "YOUR_AD_PLACEMENT_ID_1";
	public static final String adPlacementId2 = "YOUR_AD_PLACEMENT_ID_2";
	public static final String adPlacementId3 = "YOUR_AD_PLACEMENT_ID_3";

	public static AdManager instance;
	public boolean adShown;
	
	public static void attachAdView(Activity activity, ViewGroup lay) {
	}
	
	public static void releaseAds() {
	}
	
	public static boolean isAdReady(boolean refresh) {
		return false;
	}
	
	public AdManager(Activity anyActivity, boolean adShow, FrameLayout adLay) {
	}

	public void showAds() {
	}

	public void hideAds() {
	}
}
