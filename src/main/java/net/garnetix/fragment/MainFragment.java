/*
 * Shows the stored city from Preferences and a PhoneField. Tapping the city opens
 * ChooseCityFragment over this one inside the wrapper, and the chosen city comes back through
 * onActivityResult, where it is saved and shown. The check button shows the phone as a toast only
 * when the field's test passes.
 */
package net.garnetix.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.model.SimpleItem;
import net.garnetix.preferences.Preferences;
import net.garnetix.view.PhoneField;

/**
 * The start screen: the saved city, which opens the city choice, and a phone number to check.
 */
public class MainFragment extends BaseFragment {

    private TextView cityText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        cityText = view.findViewById(R.id.city);
        cityText.setText(Preferences.getInstance().getCity().getValue());
        // The fragment is added through the wrapper instead of replacing this one, so this one
        // stays hidden and still receives the result.
        cityText.setOnClickListener(v -> getWrapper().addFragment(new ChooseCityFragment()));

        PhoneField phoneField = view.findViewById(R.id.phone_field);
        view.findViewById(R.id.check_button).setOnClickListener(v -> {
            if (phoneField.testPhone()) Garnetix.showToast(phoneField.getPhone());
        });
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Not called on first display; it runs when the wrapper hides this fragment and when back
        // shows it again, which restores the app name as the title.
        if (!hidden) getContext().setCurrentTitle(Garnetix.getStr(R.string.app_name));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ChooseCityFragment.CITY_CODE && resultCode == Activity.RESULT_OK) {
            // With CITY_CODE and RESULT_OK, data must be non-null and carry the chosen SimpleItem
            // as "city".
            SimpleItem city = data.getParcelableExtra("city");
            Preferences.getInstance().setCity(city);
            cityText.setText(city.getValue());
        }
    }
}
