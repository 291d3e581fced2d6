/*
 * Holds one layout resource ID as a constant inlined at compile time.
 */
package app.resources;

public final class LayoutRes {

    public static final int LAYOUT_ID = 0x7f0401a7;

}
