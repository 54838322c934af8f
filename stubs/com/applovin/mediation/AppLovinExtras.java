// Stand-in for com.applovin.mediation.AppLovinExtras of the AdMob AppLovin mediation adapter
// (com.google.ads.mediation:applovin, not served here): builds the adapter's network-extras bundle.
package com.applovin.mediation;

import android.os.Bundle;

public class AppLovinExtras {
    public static final class Keys {
        public static final String MUTE_AUDIO = "mute_audio";
    }

    public static final class Builder {
        private boolean muteAudio;

        public Builder setMuteAudio(boolean muteAudio) {
            this.muteAudio = muteAudio;
            return this;
        }

        public Bundle build() {
            Bundle extras = new Bundle();
            extras.putBoolean(Keys.MUTE_AUDIO, muteAudio);
            return extras;
        }
    }
}
