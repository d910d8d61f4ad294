/*
 * Immutable tile geometry that TileAdapter uses to size tiles and icons and to round the banner
 * corners, with value equality over all six fields.
 */
package app.tiles;

/**
 * Tile geometry: a plain tile is width × height, a service tile serviceWidth × height;
 * iconSize is the side of the square icon.
 */
public final class TileSize {
    public final int width;
    public final int height;
    public final int serviceWidth;
    public final int glowInset;
    public final int iconSize;
    public final float radius;

    public TileSize(int width, int height, int serviceWidth, int glowInset, int iconSize, float radius) {
        this.width = width;
        this.height = height;
        this.serviceWidth = serviceWidth;
        this.glowInset = glowInset;
        this.iconSize = iconSize;
        this.radius = radius;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TileSize)) {
            return false;
        }
        TileSize tileSize = (TileSize) other;
        // Float.compare treats 0.0f and -0.0f as different and NaN as equal to itself, which
        // matches Float.hashCode.
        return this.width == tileSize.width
                && this.height == tileSize.height
                && this.serviceWidth == tileSize.serviceWidth
                && this.glowInset == tileSize.glowInset
                && this.iconSize == tileSize.iconSize
                && Float.compare(this.radius, tileSize.radius) == 0;
    }

    public final int hashCode() {
        // Folds the fields as
        // ((((width*31+height)*31+serviceWidth)*31+glowInset)*31+iconSize)*31+hash(radius).
        // Example: width 2, radius 0f and every other field 0 give 2*31^5 = 57258302.
        return Float.hashCode(this.radius)
                + ((Integer.hashCode(this.iconSize) + ((Integer.hashCode(this.glowInset) + ((Integer.hashCode(this.serviceWidth) + ((Integer.hashCode(this.height) + (Integer.hashCode(this.width) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("TileSize(width=");
        sb.append(this.width);
        sb.append(", height=");
        sb.append(this.height);
        sb.append(", serviceWidth=");
        sb.append(this.serviceWidth);
        sb.append(", glowInset=");
        sb.append(this.glowInset);
        sb.append(", iconSize=");
        sb.append(this.iconSize);
        sb.append(", radius=");
        sb.append(this.radius);
        sb.append(")");
        return sb.toString();
    }
}
