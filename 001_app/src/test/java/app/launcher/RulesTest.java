/*
 * Plain JUnit tests of the rules behind the launcher's config handling and ordering. They cover
 * which package names pass and how a comma list becomes a bounded, de-duplicated list. They also
 * check which fields LauncherConfig.copy keeps for each flag value, and how the entry and input
 * comparators order their items.
 */
package app.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The rules the launcher's jobs rest on: package names, lists, config copies, sort orders. */
public class RulesTest {
    @Test
    public void packageNames() {
        assertTrue(ProfileInstallerCallback.isValidPackageName("com.example"));
        assertTrue(ProfileInstallerCallback.isValidPackageName("_a.B_2"));
        assertFalse(ProfileInstallerCallback.isValidPackageName(null));
        // A name needs at least two dot-separated parts. A name with one part, an empty part, a
        // part starting with a digit, a hyphen or non-ASCII letters fails.
        assertFalse(ProfileInstallerCallback.isValidPackageName("app"));
        assertFalse(ProfileInstallerCallback.isValidPackageName("com..app"));
        assertFalse(ProfileInstallerCallback.isValidPackageName("com.1app"));
        assertFalse(ProfileInstallerCallback.isValidPackageName("my-app.x"));
        assertFalse(ProfileInstallerCallback.isValidPackageName("com.абв"));
        // Every part here is valid, so this 256-character name is rejected for its length alone.
        assertFalse(ProfileInstallerCallback.isValidPackageName("a." + "b".repeat(254)));
    }

    @Test
    public void packageLists() {
        List invalid = new ArrayList();
        // Trimmed, duplicates once, at most max kept, every invalid name reported even past max.
        assertEquals(Arrays.asList("com.a", "com.b"),
                ProfileInstallerCallback.parsePackageList(" com.a , bad, com.a,,com.b, com.c, x-y.z ", 2, invalid));
        // com.c is valid but past the limit of 2, so it is neither kept nor reported. The empty
        // part between two commas is skipped without a report.
        assertEquals(Arrays.asList("bad", "x-y.z"), invalid);
        // Blank input gives an empty list, and a max of 0 keeps nothing even when the invalid list
        // is null.
        assertEquals(Collections.emptyList(), ProfileInstallerCallback.parsePackageList(" ", 8, invalid));
        assertEquals(Collections.emptyList(), ProfileInstallerCallback.parsePackageList("com.a", 0, null));
        // Bit 2 lifts the limit to 256.
        assertEquals(Arrays.asList("com.a", "com.b"), ProfileInstallerCallback.parsePackageListDefault("com.a,com.b", 1, 2));
        assertEquals(Arrays.asList("com.a"), ProfileInstallerCallback.parsePackageListDefault("com.a,com.b", 1, 4));
    }

    @Test
    public void configCopyKeepsTheFlaggedFields() {
        LauncherConfig config = new LauncherConfig(Arrays.asList("com.d"), Arrays.asList("com.h"), "com.tv");
        assertEquals(new LauncherConfig(Arrays.asList("com.x"), Arrays.asList("com.h"), "com.tv"),
                LauncherConfig.copy(config, Arrays.asList("com.x"), null, null, 6));
        assertEquals(new LauncherConfig(Arrays.asList("com.d"), Arrays.asList("com.y"), "com.tv"),
                LauncherConfig.copy(config, null, Arrays.asList("com.y"), null, 5));
        assertEquals(new LauncherConfig(Arrays.asList("com.d"), Arrays.asList("com.h"), null),
                LauncherConfig.copy(config, null, null, null, 3));
    }

    @Test
    public void sortOrders() {
        Collator collator = Collator.getInstance();
        // The inner EntryComparator wraps the collator with 0, and the outer one wraps that
        // comparator with 1.
        EntryComparator byLabel = new EntryComparator(new EntryComparator((a, b) -> collator.compare(a, b), 0), 1);
        AppEntry beta = new AppEntry("com.b", ".Main", "Beta", false);
        AppEntry alphaY = new AppEntry("com.y", ".Main", "Alpha", true);
        AppEntry alphaX = new AppEntry("com.x", ".Main", "Alpha", false);
        List apps = new ArrayList(Arrays.asList(beta, alphaY, alphaX));
        // alphaY's true flag does not move it ahead of alphaX; only the label and then the package
        // name decide.
        Collections.sort(apps, byLabel);
        // Labels by the collator, equal labels by package name.
        assertEquals(Arrays.asList(alphaX, alphaY, beta), apps);

        InputItem hdmi2 = new InputItem("h2", "HDMI 2", true);
        InputItem hdmi1 = new InputItem("h1", "hdmi 1", true);
        InputItem av = new InputItem("av", "AV", false);
        List inputs = new ArrayList(Arrays.asList(av, hdmi2, hdmi1));
        // Wrapped with 2, the inputs with a true flag come first, and hdmi1 precedes hdmi2
        // although its label is lower case; av, whose flag is false, comes last.
        Collections.sort(inputs, new EntryComparator(new ItemComparator(0), 2));
        assertEquals(Arrays.asList(hdmi1, hdmi2, av), inputs);
    }
}
