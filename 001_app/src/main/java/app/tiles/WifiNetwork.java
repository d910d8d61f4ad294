/*
 * Value type for a Wi-Fi network identified only by its SSID: equality compares the SSIDs, and the
 * hash is the SSID's hash, so equal networks hash alike.
 */
package app.tiles;

import iterators.ParamChecks;

public final class WifiNetwork {

    public final String ssid;

    public WifiNetwork(String ssid) {
        this.ssid = ssid;
    }

    @Override // java.lang.Object
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof WifiNetwork)) {
            return false;
        }
        if (!ParamChecks.areEqual(this.ssid, ((WifiNetwork) other).ssid)) {
            return false;
        }
        return true;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // A null SSID hashes to 0 instead of throwing.
        if (this.ssid == null) {
            return 0;
        }
        return this.ssid.hashCode();
    }

    @Override // java.lang.Object
    public final String toString() {
        return "Wifi(ssid=" + this.ssid + ")";
    }
}
