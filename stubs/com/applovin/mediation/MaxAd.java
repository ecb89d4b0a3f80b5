// Stand-in for the AppLovin MAX SDK's MaxAd: a served ad (the stand-in serves none).
package com.applovin.mediation;

public interface MaxAd {

	String getNetworkName();
}
