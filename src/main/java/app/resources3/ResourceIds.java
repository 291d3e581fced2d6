/*
 * Holds a single fixed Android resource id as a constant.
 */
package app.resources3;

public final class ResourceIds {
   public static final int resourceId = 2131887271;
}
