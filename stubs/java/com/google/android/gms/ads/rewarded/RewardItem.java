// Stand-in for Google's RewardItem.
package com.google.android.gms.ads.rewarded;

/**
 * Has no members; Google's RewardItem gives getAmount and getType.
 */
public interface RewardItem { }
