package app.resource;

public final class ResourceIds {

    public static final int firstResId = R.id.button;
    public static final int secondResId = R.id.toolbar;
    public static final int thirdResId = R.id.toolbar_item;
}
