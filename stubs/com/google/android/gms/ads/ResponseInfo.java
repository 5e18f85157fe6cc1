// Stand-in for Google Mobile Ads, an ad service that is not rebuilt here: what an ad response says.
package com.google.android.gms.ads;

public class ResponseInfo {
}
