/*
 * Builds a Countries entity from a JSON object whose "zones" and "countries" members each map
 * codes to display names. The nested deserializer first converts the tree into a map of maps. It
 * then turns each inner key/value pair into a Country and adds it to the matching list, and other
 * top-level keys are ignored. A conversion error is logged, not rethrown, so the result always
 * holds non-null lists, which may be partial or empty.
 */
package com.etsy.alittle.android.entity.common;

import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittle.android.util.Logger;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
@JsonDeserialize(using = Countries.Deserializer.class)
public class Countries extends AbstractEntity<Integer> {

    private static final String TAG = Countries.class.getSimpleName();

    private List<Country> countries;
    private List<Country> zones;

    public static class Deserializer extends JsonDeserializer<Countries> {

        @Override
        public Countries deserialize(JsonParser jp, DeserializationContext context)
                throws IOException {
            JsonNode node = jp.getCodec().readTree(jp);

            Countries countries = new Countries();

            List<Country> zoneList = new ArrayList<Country>();
            List<Country> countryList = new ArrayList<Country>();

            try {
                // The conversion is unchecked, so a member whose value is not an object of strings
                // fails later with a ClassCastException when it is cast, and the catch below
                // absorbs it.
                HashMap<String, HashMap<String, String>> tmp = jp.getCodec().treeToValue(node,
                        HashMap.class);

                // One counter is shared by both lists, so ids are unique within one result. With
                // two zones and three countries, ids run 1 to 5 in the map's iteration order, so
                // an entry's id depends on that order and not on its code.
                int id = 0;

                for (Map.Entry<String, HashMap<String, String>> c : tmp.entrySet()) {
                    switch (c.getKey()) {
                    case "zones":
                        for (Map.Entry<String, String> cc : c.getValue().entrySet()) {
                            Country country = new Country();
                            country.setId(++id);
                            country.setName(cc.getKey());
                            country.setDisplayName(cc.getValue());
                            zoneList.add(country);
                        }
                        break;
                    case "countries":
                        for (Map.Entry<String, String> cc : c.getValue().entrySet()) {
                            Country country = new Country();
                            country.setId(++id);
                            country.setName(cc.getKey());
                            country.setDisplayName(cc.getValue());
                            countryList.add(country);
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                // Because the error is only logged, malformed input yields whatever entries were
                // added before the failure.
                Logger.e(TAG, e);
            }

            countries.setZones(zoneList);
            countries.setCountries(countryList);

            return countries;
        }
    }
}
