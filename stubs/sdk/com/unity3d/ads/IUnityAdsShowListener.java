// Stand-in for the Unity Ads SDK's show listener (see UnityAds); completed tells a finished ad
// from a skipped one.
package com.unity3d.ads;

public interface IUnityAdsShowListener {
    void onUnityAdsShowFailure(String placementId, String message);
    void onUnityAdsShowComplete(String placementId, boolean completed);
}
