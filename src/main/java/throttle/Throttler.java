/*
 * Contract for throttle checks; each Status carries a numeric code, from 0 for NONE to 3 for
 * COMBINED.
 */
package throttle;

public interface Throttler {
    Status checkStatus(String sdkName);

    enum Status {
        NONE(0),
        SDK(1),
        GLOBAL(2),
        COMBINED(3);

        private final int code;

        private Status(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
