// Stands in for com.google.firebase:firebase-config's FirebaseRemoteConfigValue (not served here): one value and
// its source, converted as Firebase does.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigValue {
    private final String value;
    private final int source;

    FirebaseRemoteConfigValue(String value, int source) {
        this.value = value;
        this.source = source;
    }

    /**
     * For a static source, Firebase gives its default string; this stub gives the stored value.
     */
    public String asString() {
        return value;
    }

    /**
     * Unlike Firebase, this tests the true pattern before the static source.
     */
    public boolean asBoolean() {
        if (FirebaseRemoteConfig.TRUE_REGEX.matcher(value).matches()) return true;
        if (source == FirebaseRemoteConfig.VALUE_SOURCE_STATIC || FirebaseRemoteConfig.FALSE_REGEX.matcher(value).matches()) return false;
        throw new IllegalArgumentException("[Value: " + value + "] cannot be converted to a boolean.");
    }

    public long asLong() {
        if (source == FirebaseRemoteConfig.VALUE_SOURCE_STATIC) return 0L;
        return Long.parseLong(value.trim());
    }

    public double asDouble() {
        if (source == FirebaseRemoteConfig.VALUE_SOURCE_STATIC) return 0D;
        return Double.parseDouble(value.trim());
    }

    public int getSource() {
        return source;
    }
}
