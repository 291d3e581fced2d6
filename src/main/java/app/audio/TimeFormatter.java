/*
 * Formats a millisecond duration as hours:minutes:seconds, padding minutes and seconds to two
 * digits; hours print unpadded unless zero, which prints "00", so 3725000 ms gives 3725 s, 62 min,
 * 1 h and "1:02:05".
 */
package app.audio;

public class TimeFormatter {
    public static String formatDuration(long milliseconds) {
        final long seconds = milliseconds / 1000;
        final long minutes = seconds / 60;
        final int hours = (int) (minutes / 60);
        final int minutesWithinHour = (int) (minutes - hours * 60);
        // Sub-second remainders are dropped by integer division, so 1999 ms formats as "00:00:01".
        final int secondsWithinMinute = (int) (seconds - (hours * 60 * 60 + minutesWithinHour * 60));

        final StringBuilder textBuilder = new StringBuilder();

        if (hours > 0) {
            textBuilder.append(hours).append(":");
        } else {
            textBuilder.append("00").append(":");
        }

        if (minutesWithinHour > 9) {
            textBuilder.append(minutesWithinHour).append(":");
        } else {
            textBuilder.append("0").append(minutesWithinHour).append(":");
        }

        if (secondsWithinMinute > 9) {
            textBuilder.append(secondsWithinMinute);
        } else {
            textBuilder.append("0").append(secondsWithinMinute);
        }

        return textBuilder.toString();
    }
}
