/*
 * ArrayAdapter for spinners that writes getText of each Country into the row TextView, for the
 * closed spinner and its drop-down alike. Subclasses change the row layout through the protected
 * constructor and the text by overriding getText.
 */
package net.garnetix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

import net.garnetix.R;
import net.garnetix.model.Country;

/**
 * Spinner adapter that shows each country's dialling code ("+7").
 */
public class CountriesAdapter extends ArrayAdapter<Country> {

    public CountriesAdapter(Context context) {
        this(context, R.layout.list_item_country_code);
    }

    protected CountriesAdapter(Context context, int layout) {
        super(context, layout);
    }

    public void setCountries(List<Country> countries) {
        // Clearing first makes setCountries a replacement, not an append.
        clear();
        addAll(countries);
    }

    protected String getText(Country country) {
        return country.getCode();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // super binds the item's toString into the row and the next line overwrites it; the
        // layout's root must be a TextView or the cast fails.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getText(getItem(position)));
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        // Same override for the drop-down rows, so both views show the same text.
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        view.setText(getText(getItem(position)));
        return view;
    }
}
