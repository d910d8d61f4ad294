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

    public TileSize(int width, int height, int serviceWidth, int glowInset, int iconSize, float f) {
        this.width = width;
        this.height = height;
        this.serviceWidth = serviceWidth;
        this.glowInset = glowInset;
        this.iconSize = iconSize;
        this.radius = f;
    }

    /**
     * Value equality over all six fields: two sizes are equal only when every dimension and the
     * radius match.
     */
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TileSize)) {
            return false;
        }
        // Float.compare makes NaN equal to NaN and makes 0.0f differ from -0.0f, which matches
        // Float.hashCode below.
        TileSize tileSize = (TileSize) obj;
        return this.width == tileSize.width
                && this.height == tileSize.height
                && this.serviceWidth == tileSize.serviceWidth
                && this.glowInset == tileSize.glowInset
                && this.iconSize == tileSize.iconSize
                && Float.compare(this.radius, tileSize.radius) == 0;
    }

    /**
     * A 31-multiplier fold in field order, where overflow wraps silently. Example: width 1, height
     * 2, all other fields 0 and radius 0f give 33 × 31⁴ = 30476193.
     */
    public final int hashCode() {
        return Float.hashCode(this.radius)
                + ((Integer.hashCode(this.iconSize) + ((Integer.hashCode(this.glowInset) + ((Integer.hashCode(this.serviceWidth) + ((Integer.hashCode(this.height) + (Integer.hashCode(this.width) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    public final String toString() {
        int i = this.width;
        int i2 = this.height;
        int i3 = this.serviceWidth;
        int i4 = this.glowInset;
        int i5 = this.iconSize;
        float f = this.radius;
        StringBuilder sb = new StringBuilder("TileSize(width=");
        sb.append(i);
        sb.append(", height=");
        sb.append(i2);
        sb.append(", serviceWidth=");
        sb.append(i3);
        sb.append(", glowInset=");
        sb.append(i4);
        sb.append(", iconSize=");
        sb.append(i5);
        sb.append(", radius=");
        sb.append(f);
        sb.append(")");
        return sb.toString();
    }
}
