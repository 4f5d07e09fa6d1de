/*
 * Shows the countries cached in Preferences; a tap stores the chosen country's tag as the checked
 * country and pops the back stack. The list is parsed once in onCreate, and the same list object
 * goes to the adapter, so a tapped position indexes countriesList directly. The choice is passed
 * on only through Preferences, with no result sent back.
 */
package net.garnetix.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.adapter.ChooseCountryAdapter;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.Country;
import net.garnetix.preferences.Preferences;

public class ChooseCountryFragment extends BaseFragment {
    private View fragmentView;
    private ArrayList<Country> countriesList;
    private ChooseCountryAdapter adapter;

    @Override
    public void onResume() {
        super.onResume();
        getContext().disableDrawer();
        getContext().setCurrentTitle(Garnetix.getStr(R.string.choose_country));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setupCountries(Preferences.getInstance().getCountries());
        // countryClick is a field initialised at construction, so it is already set when passed
        // here, even though it is declared further down.
        adapter = new ChooseCountryAdapter(countryClick);
        adapter.setCountries(countriesList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_choose_country, container, false);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        RecyclerView list = fragmentView.findViewById(R.id.country_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setItemAnimator(new DefaultItemAnimator());
        list.setAdapter(adapter);
    }

    private final SimpleItemClickListener countryClick = new SimpleItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            // The position indexes the same list the adapter was given in onCreate.
            final Country newCountry = countriesList.get(position);
            Preferences.getInstance().setCheckedCountry(newCountry.getTag());
            getContext().getSupportFragmentManager().popBackStack();
        }
    };

    /**
     * Skips null entries, so positions follow the non-null countries in cache order; an empty
     * cache gives an empty list.
     */
    private void setupCountries(JSONArray supportedCountriesJSON) {
        countriesList = new ArrayList<>();
        for (int i = 0; i < supportedCountriesJSON.size(); i++) {
            if (supportedCountriesJSON.getJSONObject(i) != null) {
                JSON countryJSON = supportedCountriesJSON.getJSONObject(i);
                Country country = new Country(countryJSON);
                countriesList.add(country);
            }
        }
    }
}
