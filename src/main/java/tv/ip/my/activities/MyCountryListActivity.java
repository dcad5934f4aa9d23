/*
 * Shows a searchable list of countries with their calling codes and returns the chosen one to the
 * calling activity. onCreate reads the bundled phone_code.json asset, builds Country entries into
 * allCountries, sorts them, and copies them into countries, which backs the CountryAdapter. Typing
 * in the search field runs the adapter's filter, which rebuilds the visible list from
 * allCountries. allCountries stays the full master list, while countries holds only what is shown.
 * Choosing a country or going back ends in finishWithCountry.
 */
package tv.ip.my.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import app.ui.listeners.CountryItemClickListener;
import app.ui.listeners.CountryNameComparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.school.box.R;

public class MyCountryListActivity extends Activity {

    /**
     * Calling code returned when no country is chosen; the name and iso extras are then empty
     * strings.
     */
    public static final int DEFAULT_CODE = 0;

    /**
     * One list entry: the display name in the chosen language, the numeric calling code read from
     * the e164 field, and the iso2 code.
     */
    public class Country {

        public String name;
        public String iso;
        public int code;

        public Country(String name, int code, String iso) {
            this.name = name;
            this.code = code;
            this.iso = iso;
        }
    }

    /**
     * Shows each Country as a row with its name and code. The list it wraps is the countries
     * field, which publishResults clears and refills.
     */
    public class CountryAdapter extends ArrayAdapter<Country> implements Filterable {

        public CountryAdapter(Context context, ArrayList<Country> countries) {
            super(context, 0, countries);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Country country = getItem(position);

            // A row is inflated only when the list has no recycled view to reuse.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.country_list_row, parent, false);
            }

            TextView _name = convertView.findViewById(R.id.txt_name);
            TextView _code = convertView.findViewById(R.id.txt_code);

            _name.setText(country.name);
            _code.setText(String.valueOf(country.code));

            return convertView;
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        /**
         * Android runs performFiltering off the UI thread and publishResults on it. Matching is a
         * case-insensitive prefix test on the name: typing "Ca" keeps every country whose
         * lowercased name starts with "ca". An empty string keeps all of them, since every name
         * starts with it.
         */
        public Filter filter = new Filter() {
            @Override
            public FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                ArrayList<Country> filteredList = new ArrayList<Country>();

                // A null constraint, or a null master list, passes allCountries through unchanged
                // instead of filtering.
                if (constraint == null || allCountries == null) {
                    filteredList = allCountries;
                } else {
                    int count = allCountries.size();

                    for (int i = 0; i < count; i++) {
                        Country model = allCountries.get(i);
                        String name = model.name.toLowerCase();

                        if (name.startsWith(constraint.toString().toLowerCase())) {
                            filteredList.add(model);
                        }
                    }
                }

                results.values = filteredList;
                results.count = filteredList.size();
                return results;
            }

            @Override
            public void publishResults(CharSequence constraint, FilterResults results) {
                // Clearing the adapter empties countries, not allCountries, so the next search
                // still filters the full list.
                adapter.clear();
                adapter.addAll((ArrayList<Country>)results.values);
            }
        };
    }

    public ListView listView;
    public ViewAnimator animator;
    public ImageButton openSearchButton;
    public ImageButton closeSearchButton;
    public ImageButton clearSearchButton;
    public ImageButton backButton;
    public EditText searchInput;

    public CountryAdapter adapter;
    public ArrayList<Country> countries;
    public ArrayList<Country> allCountries;

    /**
     * Packs name, code and iso extras for the caller; a null country yields empty strings and
     * DEFAULT_CODE. Both paths report RESULT_OK, so a caller can tell a dismissal from a choice
     * only by those values.
     */
    public final void finishWithCountry(Country country) {
        Intent results = new Intent();

        if (country != null) {
            results.putExtra("name", country.name);
            results.putExtra("code", country.code);
            results.putExtra("iso", country.iso);
            setResult(RESULT_OK, results);
        }
        else {
            results.putExtra("name", "");
            results.putExtra("code", DEFAULT_CODE);
            results.putExtra("iso", "");
            setResult(RESULT_OK, results);
        }

        finish();
    }

    /**
     * A back press counts as choosing no country, so it returns the empty result with RESULT_OK.
     */
    @Override
    public void onBackPressed() {
        finishWithCountry(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_country_list);

        listView = (ListView) findViewById(R.id.listView);
        animator = (ViewAnimator) findViewById(R.id.view_animator);
        backButton = (ImageButton) findViewById(R.id.btn_back);
        clearSearchButton = (ImageButton) findViewById(R.id.btn_clear_search);
        closeSearchButton = (ImageButton) findViewById(R.id.btn_close_search);
        openSearchButton = (ImageButton) findViewById(R.id.btn_open_search);

        // Child 1 of the animator is the search bar and child 0 the default bar. Opening search
        // focuses the input and asks for the soft keyboard.
        openSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animator.setDisplayedChild(1);
                searchInput.requestFocus();

                InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imgr.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        closeSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animator.setDisplayedChild(0);

                InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imgr.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
            }
        });

        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires onTextChanged, which filters with an empty string and
                // so restores the full list.
                searchInput.setText("");
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithCountry(null);
            }
        });

        countries = new ArrayList<Country>();
        allCountries = new ArrayList<Country>();

        // The whole asset is read into one buffer sized by available() and decoded as UTF-8. On an
        // IOException jsonStr stays null and both lists start empty.
        String jsonStr = null;
        try {
            InputStream is = getAssets().open("phone_code.json");

            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            jsonStr = new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (jsonStr != null) {
            try {
                JSONArray json = new JSONArray(jsonStr);
                // Only a device language of pt picks the name_pt field; every other language uses
                // name_en. Each JSON object needs that name key, an e164 integer and an iso2
                // string, or parsing stops with a JSONException. Entries parsed before such a
                // failure stay in allCountries but are not sorted or copied into countries.
                String nameSuffix = "en";
                String lang = Locale.getDefault().getLanguage();

                if (lang.equalsIgnoreCase("pt")) {
                    nameSuffix = "pt";
                }

                for (int i = 0; i < json.length(); i++) {
                    JSONObject thisCountry = json.getJSONObject(i);
                    Country country = new Country(thisCountry.getString("name_" + nameSuffix), thisCountry.getInt("e164"), thisCountry.getString("iso2"));
                    allCountries.add(country);
                }

                // Sorting happens before the copy, so both lists start in the comparator's order,
                // and filtered results keep that order.
                Collections.sort(allCountries, new CountryNameComparator(this));
                countries.addAll(allCountries);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        adapter = new CountryAdapter(this, countries);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new CountryItemClickListener(this));

        // searchInput is assigned here, after the button listeners are set. Those listeners read
        // it only when clicked, so it is set by then.
        searchInput = findViewById(R.id.search_input);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }
}
