/*
 * Three static instances with no fields, distinguishable only by reference identity.
 */
package app.tiles;

public final class PanelKind {

    public static final PanelKind first = new PanelKind();
    public static final PanelKind second = new PanelKind();
    public static final PanelKind third = new PanelKind();
}
