/*
 * Builds a yes/no AlertDialog from its arguments. On yes it posts the country code to the city
 * list query, matches the answer against the located city's name and reports the match back. The
 * match reaches the parent by a direct call to its onActivityResult, not through the fragment
 * result API, so the parent must check that request code. No match gives a toast, and a failed
 * query shows its cause when there is one.
 */
package net.garnetix.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.http.OkHttpQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.model.SimpleItem;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks whether the located city ("city" of "country") is the user's. Yes looks it up in the
 * country's city list and hands "country_code" and "city" to the parent fragment as request
 * 3123123; no only closes.
 */
public class SpecifyCityDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireArguments throws IllegalStateException when no arguments were set, so the caller
        // must supply city, country and country_code.
        Bundle args = requireArguments();
        String city = args.getString("city");
        return new AlertDialog.Builder(requireContext())
                .setMessage(Garnetix.getStr(R.string.is_your_city, city, args.getString("country")))
                .setPositiveButton(R.string.yes, (dialog, which) -> findCity(getParentFragment(), args.getString("country_code"), city))
                .setNegativeButton(R.string.no, null)
                .create();
    }

    /**
     * The target is taken before the dialog closes, since a closed dialog has no parent.
     */
    private static void findCity(Fragment target, String countryCode, String city) {
        // The request has a body, so OkHttpQuery sends it as a POST form.
        FormBody params = new FormBody.Builder().add("country", countryCode).add("city_type", "int").build();
        // No view is passed, so no progress or error views are toggled.
        new OkHttpQuery(Queries.getCityList(), new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject response) throws JSONException {
                // A missing data array throws JSONException, which OkHttpQuery catches and turns
                // into onError with its message, shown here as a toast.
                JSONArray cities = new JSON(response).getArray("data");
                for (int i = 0; i < cities.size(); i++) {
                    SimpleItem item = new SimpleItem(cities.getJSONObject(i));
                    // Case is ignored, so "Kazan" matches "KAZAN", and the first match ends the
                    // search.
                    if (item.getValue().equalsIgnoreCase(city)) {
                        Intent data = new Intent().putExtra("country_code", countryCode).putExtra("city", item);
                        // The server's item, with its id, goes back as a Parcelable, together with
                        // the country code that was asked about.
                        target.onActivityResult(3123123, Activity.RESULT_OK, data);
                        return;
                    }
                }
                Garnetix.showToast(Garnetix.getStr(R.string.not_found_your_city));
            }

            @Override
            public void onError(String cause, int code) {
                if (cause != null) Garnetix.showToast(cause);
            }
        }, params, null).execute();
    }
}
