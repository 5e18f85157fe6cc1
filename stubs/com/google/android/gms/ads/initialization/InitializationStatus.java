// Stand-in for Google Mobile Ads, an ad service that is not rebuilt here: the status it hands on.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
