/*
 * Value holding two lists of AppEntry objects, favourites and all, compared and hashed over both
 * lists. packageNames projects the favourites onto their package names, keeping their order and
 * any duplicates.
 */
package app.launcher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import collections.CollectionUtils;
import iterators.ParamChecks;

/** Home screen content: favourites and the full app list. */
public final class HomeScreen {
    /** Favourite apps. */
    public final List favourites;
    /** All apps. */
    public final List all;

    public HomeScreen(List favourites, List all) {
        this.favourites = favourites;
        this.all = all;
    }

    /** Favourites as package names in the same order. */
    public final ArrayList packageNames() {
        // The capacity argument is only a sizing hint; each favourite adds exactly one name, so
        // the result has the same size as favourites.
        ArrayList names = new ArrayList(CollectionUtils.collectionSizeOrDefault(this.favourites, 10));
        Iterator it = this.favourites.iterator();
        while (it.hasNext()) {
            // Each element must be an AppEntry; any other type throws ClassCastException here.
            names.add(((AppEntry) it.next()).packageName);
        }
        return names;
    }


    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof HomeScreen)) return false;
        HomeScreen homeScreen = (HomeScreen) other;
        if (!ParamChecks.areEqual(this.favourites, homeScreen.favourites)) return false;
        return ParamChecks.areEqual(this.all, homeScreen.all);
    }

    @Override
    public final int hashCode() {
        // Favourites hash times 31 plus the all hash, so both lists must be non-null.
        return this.all.hashCode() + (this.favourites.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "HomeScreen(favourites=" + this.favourites + ", all=" + this.all + ")";
    }
}
