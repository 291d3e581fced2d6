/*
 * Maps three on/off states to and from the JSON tags "disabled", "enabled" and "other". Reading
 * accepts a bare string or an object with a tag, and unknown tags become OTHER; writing always
 * emits the bare string.
 */
package app.api.model;

import com.dropbox.core.stone.CompositeSerializer;
import com.dropbox.core.stone.StoneSerializer;
import com.dropbox.core.stone.UnionSerializer;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public enum ToggleState {
    /**
     * It is disabled.
     */
    DISABLED,
    /**
     * It is enabled.
     */
    ENABLED,
    /**
     * Catch-all used for unrecognized tags.
     */
    OTHER;

    public static class ToggleStateSerializer extends UnionSerializer<ToggleState> {

        public static final ToggleStateSerializer INSTANCE = new ToggleStateSerializer();

        @Override
        public ToggleState deserialize(JsonParser parser) {
            try {
                String tag;
                boolean isVoid = false;
                // A bare string is the tag-only form, and the parser is advanced past it so it
                // ends just after the value.
                if (parser.currentToken() == JsonToken.VALUE_STRING) {
                    tag = StoneSerializer.getStringValue(parser);
                    parser.nextToken();
                    isVoid = true;
                } else {
                    StoneSerializer.expectStartObject(parser);
                    // In the object form, the tag is read first; a null result means no tag was
                    // present and is rejected below.
                    tag = CompositeSerializer.readTag(parser);
                }

                if (tag == null) {
                    throw new JsonParseException(parser, "Required field missing: .tag");
                } else {
                    ToggleState value;
                    if ("disabled".equals(tag)) {
                        value = ToggleState.DISABLED;
                    } else if ("enabled".equals(tag)) {
                        value = ToggleState.ENABLED;
                    } else {
                        // Unrecognized tags fall back to OTHER rather than failing, so newer
                        // values still parse.
                        value = OTHER;
                    }

                    // The object form may carry more fields, and these are skipped before the
                    // closing brace is consumed.
                    if (!isVoid) {
                        StoneSerializer.skipFields(parser);
                        StoneSerializer.expectEndObject(parser);
                    }

                    return value;
                }
            } catch (Throwable e) {
                // Checked parser exceptions pass through unchanged, without a throws clause.
                throw sneakyThrow(e);
            }
        }

        @Override
        public void serialize(ToggleState value, JsonGenerator g) throws IOException {
            switch (value) {
                case DISABLED:
                    g.writeString("disabled");
                    break;
                case ENABLED:
                    g.writeString("enabled");
                    break;
                case OTHER:
                    g.writeString("other");
                    break;
            }

        }

        /**
         * T is inferred as unchecked at the call site, so the cast lets any throwable escape; it
         * never actually returns.
         */
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
