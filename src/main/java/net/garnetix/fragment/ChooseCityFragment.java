/*
 * Lets the user pick a city within a selected country and hands it back to the parent fragment.
 * Countries come from a cache in Preferences, which a server query refreshes. The entry whose tag
 * matches the stored checked-country code drives a form request for that country's cities. Typing
 * in the toolbar SearchView filters the loaded list into searchCities, which is the list the
 * adapter shows and the list that selected positions index. A location fix can also be
 * reverse-geocoded on a background thread, and if its country is supported, SpecifyCityDialog is
 * shown.
 */
package net.garnetix.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.adapter.CityAdapter;
import net.garnetix.dialog.SpecifyCityDialog;
import net.garnetix.http.OkHttpQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.Country;
import net.garnetix.model.SimpleItem;
import net.garnetix.preferences.Preferences;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ChooseCityFragment extends LocationFragment implements View.OnClickListener {
    /**
     * Code passed together with RESULT_OK when closeFragment delivers the chosen city.
     */
    public static final int CITY_CODE = 11;

    private View fragmentView;

    /**
     * Every city of the checked country as last loaded, starting with the 'without city'
     * placeholder; each load replaces the whole list.
     */
    private ArrayList<SimpleItem> cities = new ArrayList<>();
    /**
     * Subset of cities matching the current search text; the adapter shows this list, so adapter
     * positions are indexes into it.
     */
    private ArrayList<SimpleItem> searchCities = new ArrayList<>();

    private TextView countryNameText;
    private ImageView countryImage;
    private CityAdapter adapter;

    /**
     * Country whose tag equals the stored checked-country code; createParams reads it, so it must
     * be set before cities are requested.
     */
    private Country checkedCountry;
    private FloatingActionButton confirmationButton;
    /**
     * Set on the first location dialog, so later location fixes are ignored for the life of this
     * instance.
     */
    private boolean specifiedLocation;
    /**
     * Countries parsed from the cache by setupCountries; supportCountry searches it, so it stays
     * empty until that method has run.
     */
    private ArrayList<Country> countriesList = new ArrayList<>();

    /**
     * Puts the city into an Intent under 'city', delivers it with CITY_CODE and RESULT_OK, then
     * pops the back stack; with no parent fragment nothing happens and the fragment stays open.
     */
    private void closeFragment(SimpleItem city) {
        Intent intent = new Intent();
        intent.putExtra("city", city);
        if (getParentFragment() != null) {
            getWrapper().sendToChilds(CITY_CODE, Activity.RESULT_OK, intent);
            popBackStack();
        }
    }

    /**
     * Returning false lets the SearchView run its default close behaviour.
     */
    private final SearchView.OnCloseListener closeListener = () -> false;

    /**
     * Submitting and every text change both refilter, so the list follows each keystroke;
     * returning true marks the event handled.
     */
    private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            onTextChange(query);
            return true;
        }

        @Override
        public boolean onQueryTextChange(String query) {
            onTextChange(query);
            return true;
        }
    };

    /**
     * Matches the trimmed query as a case-insensitive substring of each city's value, using the
     * default locale. Selection is cleared and the button hidden first, because positions in the
     * new list no longer match the old ones. An empty query keeps every city, since any string
     * contains the empty string. Example: '  ber ' becomes 'ber', which keeps 'Berlin' but not
     * 'Bonn'.
     */
    public void onTextChange(String query) {
        final String text = query.trim();
        adapter.setSelectedPosition(-1);
        confirmationButton.hide();
        searchCities = new ArrayList<>();
        for (SimpleItem city : cities) {
            if (city.getValue().toLowerCase(Locale.getDefault()).contains(text.toLowerCase(Locale.getDefault())))
                searchCities.add(city);
        }
        // The not-found view appears only when a non-empty query matched nothing; city_layout
        // always takes the opposite state.
        fragmentView.findViewById(R.id.no_city).setVisibility(searchCities.isEmpty() && !text.isEmpty() ? View.VISIBLE : View.GONE);
        fragmentView.findViewById(R.id.city_layout).setVisibility(searchCities.isEmpty() && !text.isEmpty() ? View.GONE : View.VISIBLE);
        adapter.setCities(searchCities);
    }

    @Override
    public void onResume() {
        super.onResume();
        getContext().disableDrawer();
        getContext().setCurrentTitle(Garnetix.getStr(R.string.choose_city));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The adapter is created here, before any view exists, so setupCityList can attach it once
        // the view is built.
        adapter = new CityAdapter(createItemClickListener());
    }

    private SimpleItemClickListener createItemClickListener() {
        // Tapping the selected row again deselects it; the confirmation button is visible exactly
        // while a row is selected.
        return (view, position) -> {
            if (adapter.getSelectedPosition() == position) {
                adapter.setSelectedPosition(-1);
                confirmationButton.hide();
            } else {
                adapter.setSelectedPosition(position);
                confirmationButton.show();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_choose_city, container, false);
        return fragmentView;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.city_menu, menu);
        final MenuItem item = menu.findItem(R.id.search);
        // The SearchView takes this activity's searchable info and starts collapsed.
        SearchManager searchManager = (SearchManager) getContext().getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) item.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getContext().getComponentName()));
        searchView.setOnQueryTextListener(queryListener);
        searchView.setOnCloseListener(closeListener);
        searchView.setIconified(true);
    }

    /**
     * Posts the checked country as form data, with fragmentView also passed to the query; the
     * response goes to createCitiesListener.
     */
    private void loadCities() {
        new OkHttpQuery(Queries.getCityList(), createCitiesListener(), createParams(), fragmentView).execute();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up first because detectCheckedCountry may call setupCountries
        // synchronously, which writes the country name and image and starts loadCities.
        initContentViews();
        setupCityList();
        // The retry button repeats the city request after createCitiesListener has shown the error
        // view.
        fragmentView.findViewById(R.id.retry_button).setOnClickListener(v -> loadCities());
        detectCheckedCountry();

        fragmentView.findViewById(R.id.no_city).setVisibility(View.GONE);
    }

    /**
     * With an empty cache, the countries are fetched and set up when the answer arrives. Otherwise
     * the cache is applied at once, and the background query only refreshes it.
     */
    private void detectCheckedCountry() {
        if (Preferences.getInstance().getCountries().size() == 0) {
            queryCountries(true);
        } else {
            setupCountries();
            queryCountries(false);
        }
    }

    /**
     * Rebuilds countriesList from the cache, skipping null entries, and picks the entry whose tag
     * equals the stored checked-country code. checkedCountry is not cleared first, so without a
     * match it keeps any earlier value, and the display and city load below use that value.
     */
    private void setupCountries() {
        JSONArray supportedCountriesJSON = Preferences.getInstance().getCountries();

        countriesList = new ArrayList<>();
        for (int i = 0; i < supportedCountriesJSON.size(); i++) {
            if (supportedCountriesJSON.getJSONObject(i) != null) {
                JSON countryJSON = supportedCountriesJSON.getJSONObject(i);
                Country country = new Country(countryJSON);
                countriesList.add(country);

                if (country.getTag().equals(Preferences.getInstance().getCheckedCountryCode())) {
                    checkedCountry = country;
                }
            }
        }

        if (checkedCountry != null) {
            countryNameText.setText(checkedCountry.getName());
            ImageLoader.getInstance().displayImage(checkedCountry.getImage(), countryImage, Garnetix.getPhotoOptions());
            loadCities();
        }
    }

    private void queryCountries(final boolean countriesSetup) {
        new OkHttpQuery(Queries.getCountries(), createCountriesListener(countriesSetup)).execute();
    }

    /**
     * Parses data.list and writes it to Preferences only when its text differs from the cached
     * copy. setupCountries runs only on the first-run path (countriesSetup true), because on the
     * other path the cache was already applied. An error only shows its cause as a toast.
     */
    private HttpResponseListener createCountriesListener(final boolean countriesSetup) {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject response) throws JSONException {
                JSONArray array = new JSONArray(response.getJSONObject("data").getJSONArray("list"));
                JSONArray jsonArray = Preferences.getInstance().getCountries();
                if (jsonArray == null || !array.toString().equals(jsonArray.toString())) {
                    Preferences.getInstance().setCountries(array.toString());
                }
                if (countriesSetup) {
                    setupCountries();
                }
            }

            @Override
            public void onError(String cause, int errorCode) {
                if (cause != null) {
                    Garnetix.showToast(cause);
                }
            }
        };
    }

    /**
     * The confirmation button starts hidden until a row is selected; onClick handles both the
     * button and the country row.
     */
    private void initContentViews() {
        countryNameText = fragmentView.findViewById(R.id.country_name);
        countryImage = fragmentView.findViewById(R.id.country_image);
        confirmationButton = fragmentView.findViewById(R.id.confirmation_button);
        confirmationButton.hide();

        TextView errorMessageView = fragmentView.findViewById(R.id.message);
        // The message embeds the not-found string inside the city_error format.
        errorMessageView.setText(Garnetix.getStr(R.string.city_error, Garnetix.getStr(R.string.not_found_your_city)));

        fragmentView.findViewById(R.id.country_layout).setOnClickListener(this);
        confirmationButton.setOnClickListener(this);
    }

    /**
     * The adapter is kept from onCreate, so a selection may remain from an earlier view; it is
     * cleared before the adapter is attached to a vertical list.
     */
    private void setupCityList() {
        adapter.setSelectedPosition(-1);
        RecyclerView list = fragmentView.findViewById(R.id.cities);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setItemAnimator(new DefaultItemAnimator());
        list.setAdapter(adapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Request code 2222 opens the system location settings.
            if (requestCode == 2222) {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
            // Request code 3123123 stores the returned country code as the checked country and
            // finishes with the returned city, bypassing the list.
            if (requestCode == 3123123) {
                String countryCode = data.getStringExtra("country_code");
                Preferences.getInstance().setCheckedCountry(countryCode);
                final SimpleItem newCity = data.getParcelableExtra("city");
                closeFragment(newCity);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results for request code 1 are consumed here; all others go to the superclass.
        if (requestCode != 1) super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onLocationChange(final Location location) {
        // The dialog waits 3000 ms; if the fragment is detached by then, the isAdded check drops
        // the fix.
        fragmentView.postDelayed(() -> showLocationDialog(location), 3000);
    }

    /**
     * Only the first call made while attached goes on. specifiedLocation is set before the lookup,
     * so later fixes do nothing even if this one fails. The progress dialog is dismissed on every
     * path of the posted result.
     */
    private void showLocationDialog(Location location) {
        if (!isAdded()) {
            return;
        }
        if (specifiedLocation) {
            return;
        }
        specifiedLocation = true;
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(Garnetix.getStr(R.string.specifying_location));
        dialog.show();

        // The lookup may use the network, so it runs off the main thread. Its result is handled
        // back on the view, unless the fragment has been detached in the meantime.
        new Thread(() -> {
            Address address = getAddress(location.getLatitude(), location.getLongitude());
            fragmentView.post(() -> {
                if (address == null || !isAdded()) {
                    dialog.dismiss();
                    return;
                }
                String country = address.getCountryCode();
                String countryFull = address.getCountryName();
                String city = address.getLocality();
                // Without a locality, nothing is chosen and the user is told the location could
                // not be specified.
                if (city == null) {
                    Garnetix.showSnack(getContext(), Garnetix.getStr(R.string.unfortunately_location_not_specified));
                } else {
                    processAddress(country, countryFull, city);
                }
                dialog.dismiss();
            });
        }).start();
    }

    /**
     * Acts only for a country present in countriesList. The code is stored, and
     * detectCheckedCountry applies it from the cache, which loads cities when checkedCountry is
     * set. loadCities then requests cities again, and SpecifyCityDialog receives the code, the
     * country name and the city as arguments.
     */
    private void processAddress(String country, String countryFull, String city) {
        if (supportCountry(country)) {
            Preferences.getInstance().setCheckedCountry(country);
            detectCheckedCountry();
            loadCities();
            SpecifyCityDialog dialog = new SpecifyCityDialog();
            Bundle args = new Bundle();
            args.putString("country_code", country);
            args.putString("country", countryFull);
            args.putString("city", city);
            dialog.setArguments(args);
            dialog.show(getChildFragmentManager(), "SpecifyCityDialog");
        }
    }

    /**
     * Compares the country code from the Address with each tag in turn; returns false while
     * countriesList is empty.
     */
    private boolean supportCountry(String code) {
        for (Country country : countriesList) {
            if (country.getTag().equals(code)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reverse-geocodes to at most one address in the default locale; an IOException or an empty
     * result gives null. It is called from the background thread in showLocationDialog.
     */
    private Address getAddress(double latitude, double longitude) {
        Geocoder geocoder = new Geocoder(getContext(), Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (!addresses.isEmpty()) {
                return addresses.get(0);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public LatLng getLastKnownLocation() {
        return null;
    }

    @Override
    public void onLastLocationDetected(LatLng location) {
    }

    @Override
    public void onClick(View view) {
        // The country row opens ChooseCountryFragment, which changes the checked country only
        // through Preferences.
        if (view.getId() == R.id.country_layout) {
            getContext().setFragment(new ChooseCountryFragment(), null, true);
        }
        if (view.getId() == R.id.confirmation_button) {
            // The selected position indexes searchCities, the list the adapter currently shows.
            closeFragment(searchCities.get(adapter.getSelectedPosition()));
        }
    }

    private HttpResponseListener createCitiesListener() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject response) throws JSONException {
                // Each load replaces the list, and the 'without city' placeholder with id 0 always
                // comes first.
                cities = new ArrayList<>();
                cities.add(createEmptyCity());

                JSON json = new JSON(response);
                JSONArray citiesArray = json.getArray("data");
                for (int i = 0; i < citiesArray.size(); i++) {
                    JSON city = citiesArray.getJSONObject(i);
                    cities.add(new SimpleItem(city));
                }
                // The shown list starts as a full copy, so no earlier search filter applies until
                // the query text changes.
                searchCities = new ArrayList<>(cities);
                adapter.setCities(searchCities);

                // cities holds at least the placeholder here, so this always hides no_city and
                // shows city_layout.
                fragmentView.findViewById(R.id.no_city).setVisibility(cities.isEmpty() ? View.VISIBLE : View.GONE);
                fragmentView.findViewById(R.id.city_layout).setVisibility(cities.isEmpty() ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onError(String cause, int errorCode) {
                if (cause != null) {
                    Garnetix.showToast(cause);
                }
                // Shows the error view; the retry button wired in onActivityCreated calls
                // loadCities again.
                fragmentView.findViewById(R.id.error_view).setVisibility(View.VISIBLE);
            }
        };
    }

    private SimpleItem createEmptyCity() {
        return new SimpleItem(0, Garnetix.getStr(R.string.without_city));
    }

    /**
     * Form fields are the checked country's tag and city_type 'int'; checkedCountry must be
     * non-null when this runs.
     */
    private RequestBody createParams() {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("country", checkedCountry.getTag());
        builder.add("city_type", "int");
        return builder.build();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes any soft keyboard the SearchView opened when the fragment is paused.
        Garnetix.hideKeyboard(getActivity());
    }
}
