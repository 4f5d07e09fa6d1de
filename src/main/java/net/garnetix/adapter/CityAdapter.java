/*
 * Shows city names as single TextView rows and highlights the row at selectedPosition. Taps go to
 * the listener by position, and the listener decides whether to call setSelectedPosition. Any
 * change to the list or to the selection rebinds every row.
 */
package net.garnetix.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.garnetix.R;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.SimpleItem;

/**
 * City rows; the row at the selected position (-1 for none) is highlighted.
 */
public class CityAdapter extends RecyclerView.Adapter<CityAdapter.Holder> {

    private final SimpleItemClickListener listener;
    private List<SimpleItem> cities = new ArrayList<>();
    /**
     * -1 matches no position, so no row is highlighted until one is chosen.
     */
    private int selectedPosition = -1;

    public CityAdapter(SimpleItemClickListener listener) {
        this.listener = listener;
    }

    public void setCities(List<SimpleItem> cities) {
        // selectedPosition is not reset here, so after a new list arrives the same index stays
        // highlighted.
        this.cities = cities;
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        // Every row is redrawn because both the old and the new highlighted rows must rebind.
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_city, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        // The row layout's root is the TextView itself, which is why the holder keeps no child
        // views.
        TextView name = (TextView) holder.itemView;
        name.setText(cities.get(position).getValue());
        // Colour 0 is transparent; setting it explicitly clears a highlight left on a recycled
        // view.
        name.setBackgroundColor(position == selectedPosition
                ? ContextCompat.getColor(name.getContext(), R.color.selected_row) : 0);
        // The position is read at tap time, so it follows moves made after binding.
        name.setOnClickListener(v -> listener.onItemClick(v, holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return cities.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View itemView) {
            super(itemView);
        }
    }
}
