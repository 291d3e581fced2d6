/*
 * Maps five sharing-policy values to and from lowercase JSON tag strings. Reading accepts either a
 * bare string or an object holding a tag, and any tag not listed becomes OTHER. Writing always
 * emits the bare string, so OTHER goes out as "other" and comes back as OTHER through the fallback
 * branch.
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

public enum SharingPolicy {

    DEFAULT_PUBLIC,
    DEFAULT_TEAM_ONLY,
    TEAM_ONLY,
    DEFAULT_NO_ONE,
    /**
     * OTHER is the fallback for every unlisted tag, including "other" itself.
     */
    OTHER;

    static class SharingPolicySerializer extends UnionSerializer<SharingPolicy> {
        public static final SharingPolicySerializer INSTANCE = new SharingPolicySerializer();

        @Override
        public SharingPolicy deserialize(JsonParser parser) {
            try {

                String tag;
                boolean isVoid = false;
                // A plain string token is the tag-only form, and the parser is moved past it here,
                // so nothing else is left to consume.
                if (parser.currentToken() == JsonToken.VALUE_STRING) {
                    tag = StoneSerializer.getStringValue(parser);
                    parser.nextToken();
                    isVoid = true;
                } else {
                    StoneSerializer.expectStartObject(parser);
                    // Otherwise the value must be an object whose tag is read from inside it; a
                    // null tag is rejected just below.
                    tag = CompositeSerializer.readTag(parser);
                }

                if (tag == null) {
                    throw new JsonParseException(parser, "Required field missing: .tag");
                } else {
                    SharingPolicy value;
                    if ("default_public".equals(tag)) {
                        value = SharingPolicy.DEFAULT_PUBLIC;
                    } else if ("default_team_only".equals(tag)) {
                        value = SharingPolicy.DEFAULT_TEAM_ONLY;
                    } else if ("team_only".equals(tag)) {
                        value = SharingPolicy.TEAM_ONLY;
                    } else if ("default_no_one".equals(tag)) {
                        value = SharingPolicy.DEFAULT_NO_ONE;
                    } else {
                        value = SharingPolicy.OTHER;
                    }

                    // Only the object form has more to read: any other fields are skipped and the
                    // closing brace is consumed, so both forms leave the parser just past this
                    // value.
                    if (!isVoid) {
                        StoneSerializer.skipFields(parser);
                        StoneSerializer.expectEndObject(parser);
                    }

                    return value;
                }
            } catch (Throwable e) {
                // Any failure, including the parser's checked IOException, is rethrown unchanged,
                // so deserialize needs no throws clause.
                throw sneakyThrow(e);
            }
        }

        @Override
        public void serialize(SharingPolicy value, JsonGenerator g) throws IOException {
            switch (value) {
                case DEFAULT_PUBLIC:
                    g.writeString("default_public");
                    break;
                case DEFAULT_TEAM_ONLY:
                    g.writeString("default_team_only");
                    break;
                case TEAM_ONLY:
                    g.writeString("team_only");
                    break;
                case DEFAULT_NO_ONE:
                    g.writeString("default_no_one");
                    break;
                case OTHER:
                    g.writeString("other");
                    break;
            }

        }

        /**
         * The cast to an inferred unchecked T lets a checked throwable escape undeclared; the
         * method never returns, and its return type only lets callers write throw.
         */
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
