package app.resource;

public final class StyleableAttrs {

    public static final int[] stateAttrs = new int[] { 16843173, 16843551, 16844359, 2130968625, 2130969218 };
    public static final int firstIndex = 0;
    public static final int secondIndex = 1;
    public static final int thirdIndex = 2;

    public static final int[] layoutAttrs = new int[] { 2130969112, 2130969113, 2130969114, 2130969115, 2130969116, 2130969117, 2130969118 };
    public static final int firstFlag = 0;
    public static final int secondFlag = 1;

    public static final int[] emptyAttrs = new int[] {};
    public static final int[] transitionAttrs = new int[] { 16842755, 16842960, 16842961 };
    public static final int[] compactAttrs = new int[] { 16842755, 16842961 };
    public static final int[] emptyAttrsAlt = new int[] {};
    public static final int[] drawableAttrs = new int[] { 16843173, 16844052 };
}
