/*
 * Binds Country objects to rows that show the name and a flag loaded through the shared
 * ImageLoader, and reports taps to a SimpleItemClickListener by position. setCountries keeps the
 * caller's list reference and redraws everything, so the caller maps a reported position back into
 * that same list.
 */
package net.garnetix.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.Country;

/**
 * Country rows with their flags.
 */
public class ChooseCountryAdapter extends RecyclerView.Adapter<ChooseCountryAdapter.Holder> {

    private final SimpleItemClickListener listener;
    /**
     * Starts empty, so getItemCount is 0 before setCountries is called.
     */
    private List<Country> countries = new ArrayList<>();

    public ChooseCountryAdapter(SimpleItemClickListener listener) {
        this.listener = listener;
    }

    public void setCountries(List<Country> countries) {
        // The list is not copied; later changes the caller makes to it appear only after another
        // notify.
        this.countries = countries;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_country, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        Country country = countries.get(position);
        holder.name.setText(country.getName());
        // The country's image string is the URI the loader fetches, using the cached options.
        ImageLoader.getInstance().displayImage(country.getImage(), holder.flag, Garnetix.getPhotoOptions());
        // The position is read when the row is tapped through getAdapterPosition, not captured at
        // bind, so a moved row reports its current place; it is NO_POSITION (-1) while the adapter
        // is updating.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(v, holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return countries.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView flag;
        final TextView name;

        Holder(View itemView) {
            super(itemView);
            flag = itemView.findViewById(R.id.country_image);
            name = itemView.findViewById(R.id.country_name);
        }
    }
}
