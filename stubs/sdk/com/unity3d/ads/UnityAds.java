// Stand-in for the Unity Ads SDK (not served by any registry reachable here; an ad service is
// not rebuilt): initializes, "loads" a placement at once and "shows" it as watched to the end.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UnityAds {

    private static boolean initialized;

    public static void initialize(Context context, String gameId, boolean testMode) { initialized = true; }

    public static boolean isInitialized() { return initialized; }

    public static void load(String placementId, IUnityAdsLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (initialized) listener.onUnityAdsAdLoaded(placementId);
            else listener.onUnityAdsFailedToLoad(placementId, "Unity Ads is not initialized");
        });
    }

    public static void show(Activity activity, String placementId, IUnityAdsShowListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onUnityAdsShowComplete(placementId, true));
    }
}
