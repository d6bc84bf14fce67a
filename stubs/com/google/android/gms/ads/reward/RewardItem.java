// Stand-in for the ads SDK's RewardItem (an ad service, not rebuilt): the app reads nothing of it.
package com.google.android.gms.ads.reward;

public class RewardItem {
}
