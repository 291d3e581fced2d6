/*
 * Immutable value of three strings, where the two-argument constructor leaves the label null;
 * toString joins the parts with slashes.
 */
package recording;

/** One analytics event: a category, an action and an optional label. */
public class AnalyticsEvent {
    private final String category;
    private final String action;
    private final String label;

    public AnalyticsEvent(String category, String action) {
        this(category, action, null);
    }

    public AnalyticsEvent(String category, String action, String label) {
        this.category = category;
        this.action = action;
        this.label = label;
    }

    public String getCategory() {
        return category;
    }

    public String getAction() {
        return action;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        // Example: category "rec" with action "start" gives "rec/start"; adding label "mic" gives
        // "rec/start/mic".
        return label == null ? category + "/" + action : category + "/" + action + "/" + label;
    }
}
