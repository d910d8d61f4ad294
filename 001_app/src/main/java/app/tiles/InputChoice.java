package app.tiles;

import C.a_2;

/** One line in the "Input" dialog: the title and the action for it. */
public final class InputChoice {
    public final String title;
    public final a_2 action;

    /**
     * The action runs after the dialog closes; see ClickHandler.
     */
    public InputChoice(String title, a_2 action) {
        D.b_2.e(title, "title");
        this.title = title;
        this.action = action;
    }
}
