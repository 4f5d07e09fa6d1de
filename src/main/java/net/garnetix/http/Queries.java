package net.garnetix.http;

import net.garnetix.Garnetix;
import net.garnetix.R;

/**
 * The server's addresses, built on the server_url setting.
 */
public final class Queries {

    private Queries() {
    }

    private static String url(String path) {
        return Garnetix.getStr(R.string.server_url) + path;
    }

    public static String getCountries() {
        return url("countries");
    }

    /**
     * Takes a POST form with "country" and "city_type".
     */
    public static String getCityList() {
        return url("cities");
    }

    public static String changeCity(int cityId) {
        return url("change_city?city_id=" + cityId);
    }
}
