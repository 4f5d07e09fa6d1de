/*
 * Same spinner behaviour as CountriesAdapter, but with its own row layout and the country name
 * instead of the dialling code.
 */
package net.garnetix.adapter;

import android.content.Context;

import net.garnetix.R;
import net.garnetix.model.Country;

/**
 * Spinner adapter that shows each country's name.
 */
public class CountryNamesAdapter extends CountriesAdapter {

    public CountryNamesAdapter(Context context) {
        super(context, R.layout.list_item_country_name);
    }

    @Override
    protected String getText(Country country) {
        return country.getName();
    }
}
