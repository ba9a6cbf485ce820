package com.bravomex.snbattlezone.classes;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

/**
 * Wraps Unity Ads rewarded videos: init once, then load and show the rewarded placement. The
 * listener hears onRewardEarned only when the ad was watched to the end.
 */
public class UnityAdManager {

    private static final String GAME_ID = "YOUR_UNITY_GAME_ID";
    private static final String REWARDED_PLACEMENT = "Rewarded_Android";
    private static final boolean TEST_MODE = false;

    public interface AdRewardListener {
        void onRewardEarned();
        void onAdFailed();
    }

    public static void init(Context context) {
        if (!UnityAds.isInitialized()) {
            UnityAds.initialize(context.getApplicationContext(), GAME_ID, TEST_MODE);
        }
    }

    public static void showRewardedAd(Activity activity, AdRewardListener listener) {
        showRewardedAd(activity, true, listener);
    }

    /** showLoading: a "Loading ad..." toast while the ad loads, for callers with no indicator of their own. */
    public static void showRewardedAd(Activity activity, boolean showLoading, AdRewardListener listener) {
        init(activity);
        if (showLoading) Toast.makeText(activity, "Loading ad...", Toast.LENGTH_SHORT).show();
        UnityAds.load(REWARDED_PLACEMENT, new IUnityAdsLoadListener() {
            @Override
            public void onUnityAdsAdLoaded(String placementId) {
                UnityAds.show(activity, placementId, new IUnityAdsShowListener() {
                    @Override
                    public void onUnityAdsShowFailure(String placementId, String message) {
                        listener.onAdFailed();
                    }

                    @Override
                    public void onUnityAdsShowComplete(String placementId, boolean completed) {
                        if (completed) listener.onRewardEarned();
                        else listener.onAdFailed();
                    }
                });
            }

            @Override
            public void onUnityAdsFailedToLoad(String placementId, String message) {
                listener.onAdFailed();
            }
        });
    }
}
