/*
 * Two roles share one class. As a ProfileInstaller diagnostics callback, mode 1 ignores every
 * event, and any other mode logs results under the ProfileInstaller tag, at error level for
 * failures that carry a Throwable. Static helpers turn a comma-separated string into an ordered,
 * deduplicated, size-capped list of package names that pass a syntax check, and can collect the
 * rejected tokens.
 */
package app.launcher;

import android.util.Log;

import androidx.profileinstaller.ProfileInstaller;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import collections.CollectionJoiner;
import collections.EmptyLists;
import text.StringUtils;

/** Profile installer diagnostics callback; also holds package-name list parsing helpers. */
public final class ProfileInstallerCallback implements ProfileInstaller.DiagnosticsCallback {
    /**
     * Mode 1 silences both callbacks; any other value turns logging on.
     */
    public final int mode;

    public ProfileInstallerCallback(int mode) {
        this.mode = mode;
    }

    /**
     * Checks that the name has at least two dot-separated segments, each starting with a letter
     * or underscore and containing only letters, digits and underscores.
     */
    public static boolean isValidPackageName(String candidate) {
        // Null, empty and over-255-character names fail before any splitting happens.
        if (candidate == null || candidate.length() == 0 || candidate.length() > 255) {
            return false;
        }
        List parts = StringUtils.split(candidate, new char[]{'.'});
        // A single segment such as app is rejected, while com.example passes this step.
        if (parts.size() < 2) {
            return false;
        }
        if (!parts.isEmpty()) {
            Iterator it = parts.iterator();
            while (it.hasNext()) {
                String part = (String) it.next();
                // Any empty segment rejects the whole name.
                if (part.length() <= 0) {
                    return false;
                }
                // The bounds '{', '[' and ':' are the characters just past 'z', 'Z' and '9', so
                // these ranges cover only ASCII letters and digits; a segment such as 9lives fails
                // here.
                if (!((('a' <= part.charAt(0) && part.charAt(0) < '{') || ('A' <= part.charAt(0) && part.charAt(0) < '[')) || part.charAt(0) == '_')) {
                    return false;
                }
                for (int i = 0; i < part.length(); i++) {
                    if (!(('a' <= part.charAt(i) && part.charAt(i) < '{') || ('A' <= part.charAt(i) && part.charAt(i) < '[') || (('0' <= part.charAt(i) && part.charAt(i) < ':') || part.charAt(i) == '_'))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private final void noOp() {
    }

    private final void noOpResult(int code, Object data) {
    }

    /** Splits a comma-separated list into distinct valid package names, keeping at most {@code max}; invalid names go to {@code invalidList}. */
    public static List parsePackageList(String raw, int max, List invalidList) {
        // Null or blank input returns the shared empty list.
        if (raw == null || StringUtils.isBlank(raw)) {
            return EmptyLists.INSTANCE;
        }
        LinkedHashSet seen = new LinkedHashSet();
        Iterator it = StringUtils.split(raw, new char[]{','}).iterator();
        while (it.hasNext()) {
            String token = (String) it.next();
            CharSequence trimmed = StringUtils.trim(token);
            // Tokens that are blank after trimming, such as the middle one in a,,b, are dropped
            // silently and are not reported as invalid.
            if (trimmed.length() == 0) {
                continue;
            }
            String pkg = trimmed.toString();
            if (!isValidPackageName(pkg)) {
                // Every invalid token is recorded, including repeats and tokens that come after
                // the cap is reached.
                if (invalidList != null) invalidList.add(pkg);
                continue;
            }
            // The set keeps first-seen order and drops repeats, and once max distinct names are
            // held, later valid names are ignored. With raw a.b, a.b, x, c.d and max 1, the result
            // is a.b and x is reported as invalid.
            if (seen.size() < max) seen.add(pkg);
        }
        return CollectionJoiner.toList(seen);
    }

    /**
     * If bit value 2 is set in defaults, the limit is 256 instead of maxPackages, e.g. defaults =
     * 2 gives 256. Invalid names are not collected.
     */
    public static List parsePackageListDefault(String raw, int maxPackages, int defaults) {
        return parsePackageList(raw, ((defaults & 2) != 0 ? 256 : maxPackages), null);
    }

    @Override
    public void onDiagnosticReceived(int code, Object data) {
        switch (mode) {
            case 1:
                break;
            default:
                // The message is the same whatever code and data arrive.
                Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
                break;
        }
    }

    @Override
    public void onResultReceived(int code, Object data) {
        switch (mode) {
            case 1:
                return;
            default:
                // Maps the code to the name of its constant; an unknown code gives an empty
                // string.
                String name = code != ProfileInstaller.RESULT_INSTALL_SUCCESS ? code != ProfileInstaller.RESULT_ALREADY_INSTALLED ? code != ProfileInstaller.RESULT_UNSUPPORTED_ART_VERSION ? code != ProfileInstaller.RESULT_NOT_WRITABLE ? code != ProfileInstaller.RESULT_DESIRED_FORMAT_UNSUPPORTED ? code != ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND ? code != ProfileInstaller.RESULT_IO_EXCEPTION ? code != ProfileInstaller.RESULT_PARSE_EXCEPTION ? code != ProfileInstaller.RESULT_INSTALL_SKIP_FILE_SUCCESS ? code != ProfileInstaller.RESULT_DELETE_SKIP_FILE_SUCCESS ? "" : "RESULT_DELETE_SKIP_FILE_SUCCESS" : "RESULT_INSTALL_SKIP_FILE_SUCCESS" : "RESULT_PARSE_EXCEPTION" : "RESULT_IO_EXCEPTION" : "RESULT_BASELINE_PROFILE_NOT_FOUND" : "RESULT_DESIRED_FORMAT_UNSUPPORTED" : "RESULT_NOT_WRITABLE" : "RESULT_UNSUPPORTED_ART_VERSION" : "RESULT_ALREADY_INSTALLED" : "RESULT_INSTALL_SUCCESS";
                // A missing baseline profile, an I/O failure and a parse failure log at error
                // level with data cast to Throwable, so for those codes data must be a Throwable
                // or null. Every other code logs at debug level.
                if (code != ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND) {
                    if (code != ProfileInstaller.RESULT_IO_EXCEPTION) {
                        if (code != ProfileInstaller.RESULT_PARSE_EXCEPTION) {
                            Log.d("ProfileInstaller", name);
                            return;
                        } else {
                            Log.e("ProfileInstaller", name, (Throwable) data);
                            return;
                        }
                    } else {
                        Log.e("ProfileInstaller", name, (Throwable) data);
                        return;
                    }
                }
                Log.e("ProfileInstaller", name, (Throwable) data);
                return;
        }
    }
}
