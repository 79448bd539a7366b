package com.etsy.alittle.android.lib.logger;

import android.os.Bundle;

/**
 * Contains information about the source parameter and the target tracking attribute
 * to which the parameter will be mapped
 */
class ViewAnalyticsParameter {
    private String mParameterName;
    private AnalyticsLogAttribute mTrackingAttribute;
    private ParameterValueParser mParser =  null;

    /**
     * The parser is required; parseValue dereferences it without a null check.
     */
    public ViewAnalyticsParameter(String parameterName, AnalyticsLogAttribute trackingAttribute, ParameterValueParser parser) {
        mParameterName = parameterName;
        mTrackingAttribute = trackingAttribute;
        mParser = parser;
    }

    /**
     * Delegates to the parser with this parameter's name, so the value is read from the bundle
     * under the same key this parameter is registered with.
     */
    public Object parseValue(Bundle parameters) {
        return mParser.parseValue(mParameterName, parameters);
    }

    public AnalyticsLogAttribute getTrackingAttribute() {
        return mTrackingAttribute;
    }

    /**
     * Define how to use the passed parameter input to generate
     * an output object
     */
    public interface ParameterValueParser {
        public Object parseValue(String parameterName, Bundle parameters);
    }
}
