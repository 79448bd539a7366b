/*
 * Lists country display names from the app-wide country list, preselectable from the device
 * locale. localePosition first holds the index of the locale's country, found while building the
 * list, then follows whatever the user selects, and getSelectedCountry reads the country name at
 * that index.
 */
package com.etsy.alittle.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.entity.common.Countries;
import com.etsy.alittle.android.entity.common.Country;
import com.etsy.alittlemarket.android.R;

import java.util.ArrayList;
import java.util.List;

public class CountrySpinner extends Spinner {
    /**
     * Both statics are read once, when the class loads, so AppInstance must already hold its
     * context and countries by then.
     */
    private static final Countries COUNTRIES = AppInstance.getCountries();
    /**
     * Country code of the device's configured locale, compared against each Country's name.
     */
    private static final String LOCALE = AppInstance.getContext().getResources().getConfiguration().locale.getCountry().trim();

    private int localePosition = 0;

    public CountrySpinner(Context context) {
        super(context);
        init();
    }

    public CountrySpinner (Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CountrySpinner (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public int getLocalePosition() {
        return localePosition;
    }

    private void init() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item_blue, getCountries());
        setAdapter(adapter);

        setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // From here on localePosition holds the user's choice, no longer the locale match.
                localePosition = i;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    public List<String> getCountries() {
        List<String> countries = new ArrayList<>();

        if (COUNTRIES != null) {
            for (Country c : COUNTRIES.getCountries()) {
                countries.add(c.getDisplayName());

                if (c.getName().equals(LOCALE)) {
                    // If several names match, the last one wins; with no match the index stays 0.
                    localePosition = countries.size() - 1;
                }
            }
        }

        return countries;
    }

    public String getSelectedCountry() {
        // Returns an empty string when no country list was loaded.
        return COUNTRIES != null ? COUNTRIES.getCountries().get(localePosition).getName() : "";
    }

    public void setSelection() {
        setSelection(localePosition);
    }

    public void setSelection(String country) {
        setSelection(getCountryIndex(country));
    }

    public static int getCountryIndex(String country) {
        if (COUNTRIES != null && COUNTRIES.getCountries() != null) {
            for (int i = 0; i < COUNTRIES.getCountries().size(); i++) {
                if (COUNTRIES.getCountries().get(i).getName().equals(country)) {
                    return i;
                }
            }
        }

        // 0, the first country, for an unknown name or a missing list, so setSelection(String)
        // never receives -1.
        return 0;
    }
}
