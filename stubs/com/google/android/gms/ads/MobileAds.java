/*
 * Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which no registry here
 * serves. The ads come from an ad network this app cannot reach here, so it shows none: a plain
 * stand-in with only the calls the app makes.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private MobileAds() { }

    public static void initialize(Context context, String applicationCode) { }
}
