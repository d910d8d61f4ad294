package app.asset;

/** One dex file's profile data read from the baseline profile asset. */
public final class DeviceProfile {
}
