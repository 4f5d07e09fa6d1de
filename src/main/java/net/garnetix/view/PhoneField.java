/*
 * A phone-number input made of two spinners, one for country codes and one for country names, kept
 * on the same position, plus a text field for the local part of the number. The two-argument
 * constructor inflates the layout, fills both adapters from the country list cached in
 * Preferences, reselects the stored country and then asks the server for a fresh list. Choosing a
 * country, by hand or through setText, sets the current country, its exact digit count and a
 * maximum length on the field. The other constructors only call super and leave every view unset.
 */
package net.garnetix.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.adapter.CountriesAdapter;
import net.garnetix.adapter.CountryNamesAdapter;
import net.garnetix.http.OkHttpQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.listener.PasteListener;
import net.garnetix.model.Country;
import net.garnetix.preferences.Preferences;
import net.garnetix.util.FormatUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneField extends LinearLayout implements AdapterView.OnItemSelectedListener {

    private View container;
    private Spinner countryCodes, countryNames;
    private CountriesAdapter adapter;
    private CountryNamesAdapter countryNamesAdapter;
    private MonitoringEditText phone;
    private TextView phoneError;
    /**
     * Positions in this list match positions in both adapters, so a spinner position can index it
     * directly.
     */
    private ArrayList<Country> countriesList = new ArrayList<>();
    private Country checkedCountry;

    /**
     * Exact digit count that testPhone requires; it stays 0 until a country is selected.
     */
    private int checkedLimit;
    private boolean isHideLabel;
    private ValidationLengthListener lengthListener;
    private TextView label;

    /**
     * The list from the server is compared with the cached one as strings. When the two are equal
     * nothing happens. Otherwise the list is cached, and the adapters are rebuilt and the stored
     * country reselected.
     */
    private final HttpResponseListener countriesResponse = new HttpResponseListener() {
        @Override
        public void onAnswerReceived(JSONObject response) throws JSONException {
            JSONArray countries = new JSONArray(response.getJSONObject("data").getJSONArray("list"));
            JSONArray cachedCountries = Preferences.getInstance().getCountries();
            if (cachedCountries == null || !countries.toString().equals(cachedCountries.toString())) {
                Preferences.getInstance().setCountries(countries.toString());
                // The new list is cached even when there are no views to rebuild.
                if (container == null) return;
                setupAdapter(countries);
                checkNeededItem(Preferences.getInstance().getCheckedCountryCode());
            }
        }

        @Override
        public void onError(String message, int errorCode) {
            // Errors that come without a message are not shown.
            if (message != null) Garnetix.showToast(message);
        }
    };

    public PhoneField(Context context) {
        super(context);
    }

    public PhoneField(Context context, AttributeSet attrs) {
        super(context, attrs);

        // With this view as the root, the layout is attached to it and the view returned is this
        // field itself.
        container = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_phone_input, this);
        phone = container.findViewById(R.id.login);
        phone.setPasteListener(createPasteListener());
        phone.addTextChangedListener(createDigitTextWatcher());
        adapter = new CountriesAdapter(getContext());
        countryNamesAdapter = new CountryNamesAdapter(getContext());
        phoneError = container.findViewById(R.id.phone_error);
        adapter.setDropDownViewResource(R.layout.list_item_country_code);
        countryNamesAdapter.setDropDownViewResource(R.layout.list_item_country_name);
        label = container.findViewById(R.id.phone_label);
        if (isHideLabel) label.setVisibility(GONE);
        countryCodes = container.findViewById(R.id.countries);
        countryNames = container.findViewById(R.id.country_names);
        setupAdapter(Preferences.getInstance().getCountries());
        countryCodes.setAdapter(adapter);
        countryNames.setAdapter(countryNamesAdapter);
        countryCodes.setOnItemSelectedListener(this);
        countryNames.setOnItemSelectedListener(this);
        if (!countriesList.isEmpty()) checkNeededItem(Preferences.getInstance().getCheckedCountryCode());
        JSONArray countries = Preferences.getInstance().getCountries();
        if (countries != null) {
            setupAdapter(countries);
        }
        // The cached list is shown first; the server response replaces it later only if it
        // differs.
        queryCountries();
    }

    public PhoneField(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
    }

    /**
     * An empty array keeps the previous list. Otherwise a new list replaces the old one and null
     * entries are skipped, so both adapters get the same ordering.
     */
    private void setupAdapter(JSONArray countries) {
        if (countries.size() == 0) return;
        countriesList = new ArrayList<>();
        for (int i = 0; i < countries.size(); i++) {
            if (countries.getJSONObject(i) != null) {
                JSON jsonCountry = countries.getJSONObject(i);
                Country country = new Country(jsonCountry);
                countriesList.add(country);
            }
        }

        adapter.setCountries(countriesList);
        countryNamesAdapter.setCountries(countriesList);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the inner controls change state: the number field and both spinners.
        phone.setEnabled(enabled);
        countryCodes.setEnabled(enabled);
        countryNames.setEnabled(enabled);
    }

    private void queryCountries() {
        new OkHttpQuery(Queries.getCountries(), countriesResponse, container).execute();
    }

    /**
     * checkedCountry is set only in onItemSelected, so there is no country before the first
     * selection.
     */
    public String getCheckedCountryCode() {
        return checkedCountry.getTag();
    }

    private PasteListener createPasteListener() {
        // Pasted text goes through the same parsing as setText, which may switch the country.
        return this::setText;
    }

    private TextWatcher createDigitTextWatcher() {
        return new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (lengthListener != null) {
                    // Without a selected country the length is invalid. Here any length at or
                    // above the limit counts as valid, while testPhone requires an exact match.
                    if (checkedCountry != null && s.length() >= checkedCountry.getLimit()) lengthListener.onValidLength();
                    else lengthListener.onInvalidLength();
                }
            }
        };
    }

    public void setLengthListener(ValidationLengthListener lengthListener) {
        this.lengthListener = lengthListener;
    }

    public int getLimit() {
        return checkedLimit;
    }

    private void checkNeededItem() {
        checkNeededItem(Preferences.getInstance().getCheckedCountryCode());
    }

    /**
     * An empty code leaves the selection unchanged. If several countries match, the last one wins.
     * If none match, index 0 stays and the first country is selected.
     */
    private void checkNeededItem(String code) {

        if (code.isEmpty()) return;
        int index = 0;
        for (int i = 0; i < countriesList.size(); i++) {
            Country country = countriesList.get(i);
            if (!country.getTag().isEmpty() && country.getTag().equals(code)) {
                index = i;
            }
        }
        countryCodes.setSelection(index);
        countryNames.setSelection(index);
    }

    public interface ValidationLengthListener {
        void onValidLength();

        void onInvalidLength();
    }

    /**
     * The position checks stop a loop, because setting the other spinner calls back here with the
     * same position and then does nothing more.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (countryCodes.getSelectedItemPosition() != position) countryCodes.setSelection(position);
        if (countryNames.getSelectedItemPosition() != position) countryNames.setSelection(position);
        checkedCountry = countriesList.get(position);
        // The country code counts against the full maximum length. For example, a limitMax of 11
        // with clear code "7" allows 10 local characters.
        int length = checkedCountry.getLimitMax() - checkedCountry.getClearCode().length();
        this.checkedLimit = checkedCountry.getLimit();
        phone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
        // Setting the text again makes the new length filter apply to text already typed, which
        // cuts it if it is too long. It also runs the watchers, so the length is checked again
        // against the new country.
        phone.setText(phone.getText());
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    public String getPhone() {
        // This uses getCode, not the digits-only clear code used when parsing, and adds the local
        // digits after it.
        return checkedCountry.getCode() + phone.getText().toString();
    }

    public String getPhoneWithoutCode() {
        return phone.getText().toString();
    }

    public boolean isEmpty() {
        return phone.getText().toString().isEmpty();
    }

    public int textLength() {
        return phone.getText().length();
    }

    /**
     * An empty field and a wrong length each show their own error text. The length must equal
     * checkedLimit exactly, so with no selection only an empty field can ever reach that value.
     */
    public boolean testPhone() {
        if (phone.getText().length() == 0) {
            phoneError.setText(Garnetix.getStr(R.string.error_field_must_not_be_empty));
            phoneError.setVisibility(VISIBLE);
            return false;
        }
        if (phone.getText().length() != checkedLimit) {
            phoneError.setText(Garnetix.getStr(R.string.error_phone_not_valid));
            phoneError.setVisibility(VISIBLE);
            return false;
        }
        phoneError.setVisibility(GONE);
        return true;
    }

    public void hideLabel(boolean hideLabel) {
        isHideLabel = hideLabel;
        // Unlike the construction-time check, this applies at once and can also show the label
        // again.
        label.setVisibility(isHideLabel ? GONE : VISIBLE);
    }

    public void setText(String phone) {
        if (phone == null) return;
        // Without a country list the number cannot be split, so the call is ignored.
        if (countriesList.isEmpty() || phone.isEmpty()) return;

        String originNumber = FormatUtils.getDigitPhone(phone);
        // Text without digits leaves the field as it is.
        if (originNumber.isEmpty()) return;
        // A leading 8 is replaced with country code 7
        if (originNumber.charAt(0) == '8')
            originNumber = "7" + originNumber.substring(1);

        String code = "";

        int countryIndex = 0;
        boolean countryFound = false;
        for (int i = 0; i < countriesList.size(); i++) {
            String countryCode = countriesList.get(i).getClearCode();
            // This keeps the longest code that prefixes the number; a code of the same length
            // found later does not replace it. For example, with codes "7", "1" and "79" in that
            // order, the number "7912345" first matches "7" and then "79", so "79" is chosen and
            // "12345" stays in the field.
            if (originNumber.startsWith(countryCode) && !code.startsWith(countryCode) && countryCode.length() > code.length()) {
                countryIndex = i;
                countryFound = true;
                code = countryCode;
            }
        }

        if (countryFound) {
            countryCodes.setSelection(countryIndex);
            countryNames.setSelection(countryIndex);
            // The spinners report a selection only after their next layout, so the country and its
            // length filter are applied here at once, before the number is set below.
            onItemSelected(countryCodes, null, countryIndex, 0);
        } else {
            // When no code matches, the stored country is reselected and the whole number goes
            // into the field.
            checkNeededItem();
        }

        // code is empty when nothing matched, so nothing is removed.
        String shortNumber = originNumber.substring(code.length());
        this.phone.setText(shortNumber);
    }

    public void clear() {
        // Clearing goes through the watchers, so a length listener receives onInvalidLength.
        phone.setText("");
    }

    /**
     * Watchers added here run as well as the internal length watcher, not in place of it.
     */
    public void addTextChangedListener(TextWatcher textWatcher) {
        this.phone.addTextChangedListener(textWatcher);
    }
}
