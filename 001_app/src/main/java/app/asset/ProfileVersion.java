/*
 * Holds one four-byte version tag for each named API level, written as three ASCII digit
 * characters followed by a zero byte.
 */
package app.asset;

/** Profile format versions that ART reads, by API level. */
public abstract class ProfileVersion {
    public static final byte[] PROFILE_VERSION_26 = {'0', '0', '5', 0};
    public static final byte[] PROFILE_VERSION_27 = {'0', '0', '9', 0};
    public static final byte[] PROFILE_VERSION_28 = {'0', '1', '0', 0};
    public static final byte[] PROFILE_VERSION_31 = {'0', '1', '5', 0};
}
