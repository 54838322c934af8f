// Stand-in for com.applovin.mediation.ApplovinAdapter, the AdMob AppLovin mediation adapter
// (com.google.ads.mediation:applovin, not served here). The code only names its class as the key of its extras bundle.
package com.applovin.mediation;

public class ApplovinAdapter {
}
