/*
 * Row tap callback with the tapped view and its adapter position.
 */
package net.garnetix.listener;

import android.view.View;

public interface SimpleItemClickListener {
    void onItemClick(View view, int position);
}
