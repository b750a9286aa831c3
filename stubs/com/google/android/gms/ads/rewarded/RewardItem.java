// Stand-in for the Google Mobile Ads SDK's RewardItem (no member is read).
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
