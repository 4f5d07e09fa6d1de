package net.garnetix.util;

public final class FormatUtils {

    private FormatUtils() {
    }

    /**
     * Keeps only the digits, so "+7 (900) 123" becomes "7900123".
     */
    public static String getDigitPhone(String phone) {
        return phone.replaceAll("\\D", "");
    }
}
