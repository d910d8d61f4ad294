/*
 * Small CharSequence helpers that work index by index and share one whitespace test. split, trim
 * and contains build new strings and leave the input unchanged.
 */
package text;

import java.util.ArrayList;
import java.util.List;

/** String helpers; whitespace is what Character.isWhitespace or isSpaceChar accepts. */
public abstract class StringUtils {
    private static boolean isSpace(char c) {
        // isSpaceChar adds Unicode space separators such as the no-break space U+00A0, which
        // isWhitespace rejects.
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    /** Splits at every delimiter, keeping empty parts: "a..b" gives [a, , b]. */
    public static List split(CharSequence text, char[] delimiters) {
        ArrayList parts = new ArrayList();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            for (char d : delimiters) {
                // The inner loop stops at the first matching delimiter, so each character cuts at
                // most once. A text ending in a delimiter gives a final empty part.
                if (text.charAt(i) == d) {
                    parts.add(text.subSequence(start, i).toString());
                    start = i + 1;
                    break;
                }
            }
        }
        // The tail after the last delimiter is always added, so an empty text gives one empty
        // part, not an empty list.
        parts.add(text.subSequence(start, text.length()).toString());
        return parts;
    }

    public static boolean isBlank(CharSequence text) {
        // An empty text has no non-space character, so it counts as blank.
        for (int i = 0; i < text.length(); i++) {
            if (!isSpace(text.charAt(i))) return false;
        }
        return true;
    }

    /** Drops leading and trailing whitespace. */
    public static CharSequence trim(CharSequence text) {
        int start = 0;
        int end = text.length() - 1;
        while (start <= end && isSpace(text.charAt(start))) start++;
        while (end >= start && isSpace(text.charAt(end))) end--;
        // For "  ab ", start stops at 2 and end at 3, giving "ab". An all-space text ends with end
        // = start - 1 and yields an empty sequence.
        return text.subSequence(start, end + 1);
    }

    public static boolean startsWith(String text, String prefix) {
        return text.startsWith(prefix);
    }

    /** Index of the last character, -1 for an empty text. */
    public static int lastIndex(CharSequence text) {
        return text.length() - 1;
    }

    public static boolean contains(CharSequence text, CharSequence part, boolean ignoreCase) {
        String t = text.toString();
        String p = part.toString();
        if (!ignoreCase) return t.contains(p);
        // Tries every offset where part still fits, comparing without regard to case.
        // contains("Alpha", "PH", true) matches at offset 2, and an empty part matches at once.
        for (int i = 0; i + p.length() <= t.length(); i++) {
            if (t.regionMatches(true, i, p, 0, p.length())) return true;
        }
        return false;
    }
}
