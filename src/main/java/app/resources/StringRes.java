/*
 * Holds one string resource ID as a constant inlined at compile time.
 */
package app.resources;

public final class StringRes {

    public static final int STRING_ID = 0x7f070066;

}
