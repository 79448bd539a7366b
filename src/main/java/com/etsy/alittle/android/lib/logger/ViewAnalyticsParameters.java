package com.etsy.alittle.android.lib.logger;

import android.os.Bundle;

import com.etsy.alittle.android.util.Logger;

import java.util.HashMap;

/**
 * Stores all the parameters known to ViewAnalyticsTracker and the associated ParameterValueParser
 */
public class ViewAnalyticsParameters {
    private static final String TAG = ViewAnalyticsParameters.class.getSimpleName();

    /**
     * Returns the bundle's String for the key, or null when it is absent or not a String.
     */
    private static final ViewAnalyticsParameter.ParameterValueParser  mStringParser =
            new ViewAnalyticsParameter.ParameterValueParser() {
                @Override
        public Object parseValue(String parameterName, Bundle parameters) {
            return parameters.getString(parameterName);
        }
    };

    private static final ViewAnalyticsParameter.ParameterValueParser  mIntParser =
            new ViewAnalyticsParameter.ParameterValueParser() {
                        @Override
        public Object parseValue(String parameterName, Bundle parameters) {
            // The raw value is kept so that a non-String value can be returned unchanged if the
            // cast fails.
            Object o = parameters.get(parameterName);

            try {
                // String values become Integers, e.g. "42" becomes 42.
                o = Integer.parseInt((String) o);
            } catch (ClassCastException | NumberFormatException e) {
                // On a non-String value, such as an Integer already stored in the bundle, or a
                // non-numeric string, the error is logged and the original object is returned as
                // is.
                Logger.e(TAG, e);
            }
            return o;
        }
    };

    // Declared after the parsers so that they are already set when this map is built
    private static final HashMap<String,ViewAnalyticsParameter> mParameters =
            new HashMap<String, ViewAnalyticsParameter >() {
        {
            // Map keys must match the parameter names given to each ViewAnalyticsParameter,
            // because lookup is by bundle key and the value is read by parameter name.
            put("conversation_id",
                    new ViewAnalyticsParameter("conversation_id",
                            AnalyticsLogAttribute.CONVERSATION_ID,
                            mIntParser));

            put("product_id",
                    new ViewAnalyticsParameter("product_id",
                            AnalyticsLogAttribute.PRODUCT_ID,
                            mIntParser));

            put("seller_id",
                    new ViewAnalyticsParameter("seller_id",
                            AnalyticsLogAttribute.SELLER_ID,
                            mIntParser));
            put("url",
                    new ViewAnalyticsParameter("url",
                            AnalyticsLogAttribute.URL,
                            mStringParser));
        }
    };

    /**
     * Returns null for keys that are not registered; callers then treat the entry as a possible
     * nested Bundle or ITrackedObject.
     */
    public static ViewAnalyticsParameter getParameter(String key) {
        return mParameters.get(key);
    }
}
