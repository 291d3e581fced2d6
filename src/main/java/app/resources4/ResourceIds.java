/*
 * Fixed int constants, inlined at compile time into any code reading them.
 */
package app.resources4;

/**
 * <p>Raw attribute resource ids.</p>
 */
public final class ResourceIds {

  public static final int alpha = 2130968625;
  public static final int lStar = 2130969218;
  public static final int layoutDialogCustom = 2130969453;
}
