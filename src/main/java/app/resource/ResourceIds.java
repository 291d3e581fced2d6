/*
 * Republishes three view ids from R.id under plain constant names.
 */
package app.resource;

public final class ResourceIds {

    public static final int buttonId = R.id.button;
    public static final int toolbarId = R.id.toolbar;
    public static final int toolbarItemId = R.id.toolbar_item;
}
