package app.tiles;

import iterators.ParamChecks;
import launcher.LauncherUtils;

public final class WifiNetwork {

    public final String ssid;

    /**
     * A null ssid is accepted.
     */
    public WifiNetwork(String str) {
        this.ssid = str;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof WifiNetwork)) {
            return false;
        }
        if (!ParamChecks.areEqual(this.ssid, ((WifiNetwork) obj).ssid)) {
            return false;
        }
        return true;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Hashes the ssid alone, matching equals; a null ssid hashes to 0.
        String str = this.ssid;
        if (str == null) {
            return 0;
        }
        return str.hashCode();
    }

    @Override // java.lang.Object
    public final String toString() {
        return "Wifi(ssid=" + this.ssid + ")";
    }
}
