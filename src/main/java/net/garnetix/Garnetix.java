/*
 * Keeps the running Application in a static field set in onCreate, so static helpers can reach
 * strings, toasts, the package manager and the image loader without being handed a context.
 * onCreate must run before getStr, showToast or getVersionCode, since they dereference instance;
 * showSnack, hideKeyboard and getPhotoOptions use only their arguments or static state.
 */
package net.garnetix;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application: keeps its context for the static helpers below.
 */
public class Garnetix extends Application {

    private static Garnetix instance;
    /**
     * One options object shared by every image display: images are kept in both the memory and the
     * disk cache, so a flag shown again on a rebound row can come from cache.
     */
    private static final DisplayImageOptions photoOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).build();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The global ImageLoader must be initialised before any displayImage call, such as the one
        // in ChooseCountryAdapter; doing it in onCreate covers every screen.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public static Context getAppContext() {
        return instance;
    }

    public static String getStr(int id, Object... args) {
        // Formats the resource with args, e.g. SpecifyCityDialog passes the city and the country
        // name for is_your_city.
        return instance.getString(id, args);
    }

    public static void showToast(String text) {
        Toast.makeText(instance, text, Toast.LENGTH_LONG).show();
    }

    /**
     * The context must be an activity: the snackbar shows on its content view.
     */
    public static void showSnack(Context context, String text) {
        // The cast throws ClassCastException for a context that is not an activity, such as
        // getAppContext().
        Snackbar.make(((Activity) context).findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG).show();
    }

    public static DisplayImageOptions getPhotoOptions() {
        return photoOptions;
    }

    public static void hideKeyboard(Activity activity) {
        // With nothing focused there is no window token to hide the keyboard from, so the call is
        // skipped.
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * Returns 0 when the package cannot be read.
     */
    public static int getVersionCode() {
        try {
            return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
