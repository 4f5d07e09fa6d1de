/*
 * Singleton facade over the app's default SharedPreferences, which it fetches anew through
 * Garnetix.getAppContext() on every read and write. The signed-in user is kept as one JSON string
 * under "user" and is parsed into an AppUser on each getUser call. The name, phone and token
 * getters fall back to flat keys (user_token, user_phone, user_name), which deleteUser also
 * clears. Most setters commit synchronously; the device token, UUID and token update count use
 * apply. Besides the user, it stores last location, the chosen city, a cached countries list,
 * language, and counters for rating and update prompts.
 */
package net.garnetix.preferences;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonIOException;

import net.garnetix.Garnetix;
import net.garnetix.http.OkHttpQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.model.AppUser;
import net.garnetix.model.SimpleItem;

import org.json.JSONException;
import org.json.JSONObject;

public final class Preferences {

    private static Preferences preferenceInstance;

    /**
     * Creates the instance on first call and reuses it after that; the instance keeps no fields,
     * since every value lives in SharedPreferences.
     */
    public static Preferences getInstance() {
        if (preferenceInstance != null) {
            return preferenceInstance;
        }
        preferenceInstance = new Preferences();
        return preferenceInstance;
    }

    private static final String IS_AUTHENTICATED = "is_authenticated";
    private static final String IS_STARTED = "is_started";
    private static final String USER = "user";
    private static final String CITY_ID = "city_id";
    private static final String CITY = "city";
    private static final String IS_NO_RATE = "is_rate";
    private static final String IS_FIRST_LAUNCH = "is_first";
    private static final String UPDATE_DIALOG_SHOWN = "update_dialog_shown";
    private static final String LAST_LAT = "last_lat";
    private static final String LAST_LNG = "last_lng";
    private static final String COUNTRIES = "countries";
    private static final String CHECKED_COUNTRY_CODE = "checked_country_code";
    private static final String DEVICE_UUID = "device_uuid";
    private static final String TOKEN_UPDATE_COUNT = "token_update_count";
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String IS_REGISTER_ON_FCM = "is_register_on_fcm";
    private static final String ACCOUNT_NAME = "account_name";
    private static final String PREF_KEY_LAUNCH_TIMES = "android_rate_launch_times";
    private static final String LAST_UPDATE_VERSION = "last_update_version";
    private static final String CURRENT_VERSION = "current_version";
    private static final String LAST_SHOW_RATE_DATE = "last_show_rate_date";
    public static final String APP_LANG = "app_lang";
    private static final String PREF_KEY_START_DAY_OF_WEEK = "PREF_KEY_START_DAY_OF_WEEK";

    private Preferences() {

    }

    public boolean isUserAuthenticated() {
        return getSharedPreferences().getBoolean(IS_AUTHENTICATED, false);
    }

    /**
     * Prefers the token inside the stored user JSON; only when no user is stored or it has no
     * token does it read the flat user_token key. getUser is called twice here, so the JSON is
     * parsed twice.
     */
    public String getToken() {
        String token = getUser() == null ? null : getUser().getToken();
        if (token != null) {
            return token;
        }
        return getSharedPreferences().getString("user_token", null);
    }

    public String getUserName() {
        String name = getUser() == null ? null : getUser().getName();
        if (name != null) {
            return name;
        }
        return getSharedPreferences().getString("user_name", null);
    }

    /**
     * Tries three sources in order: the user's phone, then the user's number, then the flat
     * user_phone key.
     */
    public String getUserPhone() {
        String phone = getUser() == null ? null : getUser().getPhone();
        if (phone != null) {
            return phone;
        }
        if (getUser() != null && getUser().getNumber() != null) {
            return getUser().getNumber();
        }
        return getSharedPreferences().getString("user_phone", null);
    }

    /**
     * Returns 0 when no user is stored.
     */
    public int getUserId() {
        return getUser() == null ? 0 : getUser().getId();
    }

    public String getUserEmail() {
        return getUser() == null ? null : getUser().getEmail();
    }

    /**
     * Reads the whole stored user JSON, changes one key and commits the full string back, so the
     * other keys in the user JSON are kept; setUserName and setUserIcon follow the same
     * read-modify-write pattern.
     */
    public void setUserEmail(String email) {
        String userAuth = getSharedPreferences().getString(USER, "");
        JSON userJSON = new JSON(userAuth);
        userJSON.setString("email", email);
        SharedPreferences.Editor editor = getEditor();
        editor.putString(USER, userJSON.toString());
        editor.commit();
    }

    public void setUserName(String username) {
        String userAuth = getSharedPreferences().getString(USER, "");
        JSON user = new JSON(userAuth);
        user.setString("name", username);

        SharedPreferences.Editor editor = getEditor();
        editor.putString(USER, user.toString());
        editor.commit();
    }

    /**
     * Changes the link only when the stored user already has an icon object; otherwise the user
     * string is written back with no change.
     */
    public void setUserIcon(String icon) {
        String userAuth = getSharedPreferences().getString(USER, "");
        JSON user = new JSON(userAuth);
        if (user.getJSONObject("icon") != null)
            user.getJSONObject("icon").setString("link", icon);
        SharedPreferences.Editor editor = getEditor();
        editor.putString(USER, user.toString());
        editor.commit();
    }

    public void setUserAuthentication(boolean isAuthenticated) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(IS_AUTHENTICATED, isAuthenticated);
        editor.commit();
    }

    /**
     * Writing null through putString removes the key, so getUser then reads the default "" and
     * returns null.
     */
    public void setUserData(JSON userJSON) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(USER, userJSON == null ? null : userJSON.toString());
        editor.commit();
    }

    /**
     * Builds a new AppUser from the stored string on every call, so changes made by the setters
     * show up at once; returns null when the key is absent or empty.
     */
    public AppUser getUser() {
        String userAuth = getSharedPreferences().getString(USER, "");
        if (userAuth.isEmpty()) {
            return null;
        } else {
            return new AppUser(new JSON(userAuth));
        }
    }

    /**
     * Clears both the JSON user and the flat keys, so each fallback getter above returns null
     * afterwards.
     */
    public void deleteUser() {
        setUserData(null);
        SharedPreferences.Editor editor = getEditor();
        editor.putString("user_token", null);
        editor.putString("user_phone", null);
        editor.putString("user_name", null);
        editor.commit();
    }

    private SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(Garnetix.getAppContext());
    }

    /**
     * Each call starts a new Editor whose changes take effect only after commit or apply; callers
     * may batch several puts on one Editor.
     */
    public SharedPreferences.Editor getEditor() {
        return getSharedPreferences().edit();
    }

    /**
     * Stored as a float, so a double keeps only about seven significant digits; setLastLng does
     * the same.
     */
    public void setLastLat(double lastLat) {
        SharedPreferences.Editor editor = getEditor();
        editor.putFloat(LAST_LAT, (float) lastLat);
        editor.commit();
    }

    /**
     * Returns a fixed default latitude until setLastLat has been called; getLastLng has its own
     * fixed default.
     */
    public float getLastLat() {
        return getSharedPreferences().getFloat(LAST_LAT, 55.754030f);
    }

    public void setLastLng(double lastLng) {
        SharedPreferences.Editor editor = getEditor();
        editor.putFloat(LAST_LNG, (float) lastLng);
        editor.commit();
    }

    public float getLastLng() {
        return getSharedPreferences().getFloat(LAST_LNG, 37.619040f);
    }

    /**
     * Returns id 0 and an empty name when no city has been saved.
     */
    public SimpleItem getCity() {
        int cityId = getSharedPreferences().getInt(CITY_ID, 0);
        String city = getSharedPreferences().getString(CITY, "");
        return new SimpleItem(cityId, city);
    }

    /**
     * Saves the city locally first and then sends Queries.changeCity to the server. The listener
     * ignores both the answer and the error, so the local value stays even if the request fails.
     */
    public void setCity(SimpleItem item) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(CITY, item.getValue());
        editor.putInt(CITY_ID, item.getId());
        editor.commit();

        new OkHttpQuery(Queries.changeCity(item.getId()), new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject response) throws JSONException {
            }

            @Override
            public void onError(String error, int code) {

            }
        }).execute();
    }

    public boolean isStarted() {
        return getSharedPreferences().getBoolean(IS_STARTED, false);
    }

    public void setStarted(boolean isStarted) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(IS_STARTED, isStarted);
        editor.commit();
    }

    public void setDeviceToken(String deviceToken) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(PROPERTY_REG_ID, deviceToken);
        editor.apply();
    }

    /**
     * Returns an empty string until a token has been set.
     */
    public String getDeviceToken() {
        return getSharedPreferences().getString(PROPERTY_REG_ID, "");
    }

    public void setUUID(String uuid) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(DEVICE_UUID, uuid);
        editor.apply();
    }

    /**
     * Creates and stores a random UUID on the first call and returns that same value after that.
     * apply updates the in-memory preferences at once, so the next call reads the new UUID even
     * before it reaches disk.
     */
    public String getUUID() {
        String uuid = getSharedPreferences().getString(DEVICE_UUID, "");
        if (uuid.equals("")) {
            uuid = java.util.UUID.randomUUID().toString();
            setUUID(uuid);
        }
        return uuid;
    }

    public void setCurrentVersion(int currentVersion) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(CURRENT_VERSION, currentVersion);
        editor.commit();
    }

    /**
     * Falls back to the running app's version code when no version has been stored.
     */
    public int getCurrentVersion() {
        return getSharedPreferences().getInt(CURRENT_VERSION, Garnetix.getVersionCode());
    }

    /**
     * Logs out of the Facebook SDK if it holds an access token, then clears the auth flag and all
     * stored user data.
     */
    public void clearPreferences() {
        sdkLogout();

        setUserAuthentication(false);
        deleteUser();
    }

    private void sdkLogout() {
        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut();
        }
    }

    public String getAppLang() {
        return getSharedPreferences().getString(APP_LANG, "ru");
    }

    /**
     * Stores the raw JSON array text as given; getCountries parses it again on each read.
     */
    public void setCountries(String countries) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(COUNTRIES, countries);
        editor.commit();
    }

    /**
     * Returns an empty array when nothing is stored or parsing throws JsonIOException.
     */
    public JSONArray getCountries() {
        String countries = getSharedPreferences().getString(COUNTRIES, "");
        if (countries != null && !countries.isEmpty()) {
            try {
                return new JSONArray(countries);
            } catch (JsonIOException e) {
                e.printStackTrace();
            }
        }
        return new JSONArray("[]");
    }

    public void setCheckedCountry(String code) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(CHECKED_COUNTRY_CODE, code);
        editor.commit();
    }

    /**
     * Defaults to "RU" when no country has been chosen.
     */
    public String getCheckedCountryCode() {
        return getSharedPreferences().getString(CHECKED_COUNTRY_CODE, "RU");
    }

    public LatLng getLastGeoPoint() {
        return new LatLng(getLastLat(), getLastLng());
    }

    /**
     * Reads the current count and writes count + 1 through apply; a first call stores 1.
     */
    public void incrementTokenUpdateCount() {
        SharedPreferences.Editor editor = getEditor();
        int updateCount = getUpdatesCount();
        editor.putInt(TOKEN_UPDATE_COUNT, ++updateCount);
        editor.apply();
    }

    public int getUpdatesCount() {
        return getSharedPreferences().getInt(TOKEN_UPDATE_COUNT, 0);
    }

    public void setRegistered() {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(IS_REGISTER_ON_FCM, true);
        editor.commit();
    }

    public boolean isRegisterOnFcm() {
        return getSharedPreferences().getBoolean(IS_REGISTER_ON_FCM, false);
    }

    /**
     * Despite the name, raises the stored launch counter by one on each call; getLaunchTimes reads
     * it back, starting from 0.
     */
    public void setLaunchTimes() {
        int value = getSharedPreferences().getInt(PREF_KEY_LAUNCH_TIMES, 0);
        value++;
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(PREF_KEY_LAUNCH_TIMES, value);
        editor.commit();
    }

    public int getLaunchTimes() {
        return getSharedPreferences().getInt(PREF_KEY_LAUNCH_TIMES, 0);
    }

    /**
     * Counts whole days since getInstallTime; integer division drops the remainder, so 36 hours
     * gives 1 and 23 hours gives 0. If getInstallTime returns 0, the count runs from the epoch.
     */
    public int getDaysFromLastShow() {
        long firstInstallTime = getInstallTime();
        long currentTime = System.currentTimeMillis();

        return (int) ((currentTime - firstInstallTime) / (1000 * 60 * 60 * 24));
    }

    /**
     * Returns the stored last rate-prompt time and falls back to the package's first install time
     * when none is stored. If the package info lookup throws NameNotFoundException, it returns 0
     * without reading the stored value.
     */
    public long getInstallTime() {
        long defValue;
        try {
            defValue = Garnetix.getAppContext().getPackageManager()
                    .getPackageInfo(Garnetix.getAppContext().getPackageName(), 0).firstInstallTime;

        } catch (PackageManager.NameNotFoundException e) {
            return 0L;
        }
        return getSharedPreferences().getLong(LAST_SHOW_RATE_DATE, defValue);
    }

    /**
     * Storing the current time here makes getDaysFromLastShow count from this moment instead of
     * from install.
     */
    public void setLastShowRateDate(long millis) {
        SharedPreferences.Editor editor = getEditor();
        editor.putLong(LAST_SHOW_RATE_DATE, millis);
        editor.commit();
    }

    public void setUserChooseNoReview(boolean isNoReview) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(IS_NO_RATE, isNoReview);
        editor.commit();
    }

    public boolean isUserNoReview() {
        return getSharedPreferences().getBoolean(IS_NO_RATE, false);
    }

    public void setUserFirstLaunch(boolean isFirstLaunch) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(IS_FIRST_LAUNCH, isFirstLaunch);
        editor.commit();
    }

    /**
     * Reads false until setUserFirstLaunch stores a value.
     */
    public boolean isFirstLaunch() {
        return getSharedPreferences().getBoolean(IS_FIRST_LAUNCH, false);
    }

    public void setUpdateDialogShow(boolean isShown) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(UPDATE_DIALOG_SHOWN, isShown);
        editor.commit();
    }

    public void setLastUpdateVersion(int lastUpdateVersion) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(LAST_UPDATE_VERSION, lastUpdateVersion);
        editor.commit();
    }

    /**
     * Defaults to the running version code, so with nothing stored it matches the current version.
     */
    public int getLastUpdateVersion() {
        return getSharedPreferences().getInt(LAST_UPDATE_VERSION, Garnetix.getVersionCode());
    }

    public boolean isUpdateDialogShown() {
        return getSharedPreferences().getBoolean(UPDATE_DIALOG_SHOWN, false);
    }

    public void setAccountName(String accountName) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(ACCOUNT_NAME, accountName);
        editor.commit();
    }

    public String getAccountName() {
        return getSharedPreferences().getString(ACCOUNT_NAME, "");
    }

    public void setAppLang(String lang) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(APP_LANG, lang);
        editor.commit();
    }

    public void setStartDayOfWeek(int startDayOfWeek) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(PREF_KEY_START_DAY_OF_WEEK, startDayOfWeek);
        editor.commit();
    }

    /**
     * Defaults to 0 when no start day has been stored.
     */
    public int getCurrentStartDayOfWeek() {
        return getSharedPreferences().getInt(PREF_KEY_START_DAY_OF_WEEK, 0);
    }
}
