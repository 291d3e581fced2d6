/*
 * Small object helpers. equal hands both arguments to base.Equality. toStringHelper starts a
 * builder that collects name and value pairs in a singly linked chain of holders behind an empty
 * head. Each add appends at the tail, and toString walks the chain in insertion order to print
 * ClassName{name=value, ...}.
 */
package com.google.api.client.util;

/**
   * Collection of utility methods for Object.
   */
public final class Objects {
    /**
     * Returns whether the two arguments are equal.
     */
    public static boolean equal(Object a, Object b) {
        return base.Equality.equal(a, b);
    }

    /**
     * {@link ToStringHelper} builder pattern.
     * @param object instance
     */
    public static ToStringHelper toStringHelper(Object object) {
        // Only the simple class name is used, without the package; a null object throws
        // NullPointerException from getClass().
        return new ToStringHelper(object.getClass().getSimpleName());
    }

    /**
     * Builds a string of the form {@code ClassName{name=value, ...}}.
     */
    public static final class ToStringHelper {

        /**
         * One link of the chain, holding a pair and the next link. The last link's next is null,
         * which ends the toString walk.
         */
        private static final class ValueHolder {
            Object value;
            String name;
            ValueHolder next;
        }

        /** Head and tail of chain; ignore head element. */
        private ValueHolder holderHead = new ValueHolder();
        /**
         * The tail starts at the empty head, so the first add links directly after it and output
         * starts at holderHead.next.
         */
        private ValueHolder holderTail = holderHead;

        /**
         * If {@code true}, null values are omitted.
         */
        private boolean omitNullValues;

        private final String className;

        /**
         * Takes the simple class name that toString prints before the opening brace.
         */
        ToStringHelper(String name) {
            className = name;
        }

        /**
         * Appends an empty holder at the tail and makes it the new tail, so output follows the
         * order of add calls.
         */
        private ValueHolder addHolder() {
            holderTail.next = new ValueHolder();
            // The one assignment both links the new holder and advances the tail, and it returns
            // that holder for the caller to fill.
            return holderTail = holderTail.next;
        }

        private ToStringHelper addHolder(String name, Object value) {
            ValueHolder valueHolder = addHolder();
            valueHolder.value = value;
            // The name goes through Preconditions.checkNotNull, while the value is stored
            // unchecked and may be null.
            valueHolder.name = Preconditions.checkNotNull(name);
            return this;
        }

        /**
         * Adds a name/value pair to the formatted output in {@code name=value} format.
         */
        public ToStringHelper add(String name, Object value) {
            return addHolder(name, value);
        }

        @Override
        public String toString() {
            // create a copy to keep it consistent in case value changes
            boolean omitNullValuesSnap = omitNullValues;
            // 32 is only the builder's starting capacity; it grows as entries are appended.
            StringBuilder builder = new StringBuilder(32).append(className).append('{');
            // The separator stays empty until the first printed entry, so skipped null values
            // never leave a stray ", ". For example, add("a", 1) then add("b", null) gives
            // "Foo{a=1, b=null}".
            String separator = "";
            for (ValueHolder vh = holderHead.next; vh != null; vh = vh.next) {
                if (!omitNullValuesSnap || vh.value != null) {
                    builder.append(separator);
                    separator = ", ";
                    String name = vh.name;
                    // A holder without a name prints only its value.
                    if (name != null) {
                        builder.append(name).append('=');
                    }
                    // StringBuilder.append(Object) prints a null value as the text null and
                    // otherwise uses the value's toString.
                    builder.append(vh.value);
                }
            }
            // With no pairs added, the result is just ClassName{}.
            return builder.append('}').toString();
        }
    }
}
