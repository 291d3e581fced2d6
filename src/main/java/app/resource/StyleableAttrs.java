/*
 * Attribute arrays for styled attribute lookups, with index constants pointing into them.
 */
package app.resource;

public final class StyleableAttrs {

    public static final int[] colorStateListItemAttrs = new int[] { android.R.attr.color, android.R.attr.alpha, android.R.attr.lStar, 2130968625, 2130969218 };
    /**
     * These index colorStateListItemAttrs in order: color at 0, alpha at 1, lStar at 2.
     */
    public static final int colorIndex = 0;
    public static final int alphaIndex = 1;
    public static final int lStarIndex = 2;

    public static final int[] layoutAttrs = new int[] { 2130969112, 2130969113, 2130969114, 2130969115, 2130969116, 2130969117, 2130969118 };
    /**
     * Positions of the first two entries of layoutAttrs.
     */
    public static final int firstFlag = 0;
    public static final int secondFlag = 1;

    public static final int[] emptyAttrs = new int[] {};
    /**
     * Both fragment arrays hold name and tag, but tag sits at index 2 here and at 1 in
     * fragmentContainerViewAttrs, which omits id.
     */
    public static final int[] fragmentAttrs = new int[] { android.R.attr.name, android.R.attr.id, android.R.attr.tag };
    public static final int[] fragmentContainerViewAttrs = new int[] { android.R.attr.name, android.R.attr.tag };
    public static final int[] emptyAttrsAlt = new int[] {};
    public static final int[] gradientColorItemAttrs = new int[] { android.R.attr.color, android.R.attr.offset };
}
