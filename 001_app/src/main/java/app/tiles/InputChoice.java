package app.tiles;

import iterators.ParamChecks;

import functions.Action;

/** One line in the "Input" dialog: the title and the action for it. */
public final class InputChoice {
    public final String title;
    public final Action action;

    /**
     * The action runs after the dialog closes; see ClickHandler.
     */
    public InputChoice(String title, Action action) {
        ParamChecks.checkNotNullParameter(title, "title");
        this.title = title;
        this.action = action;
    }
}
