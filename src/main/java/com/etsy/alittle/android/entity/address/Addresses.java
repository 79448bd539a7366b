/*
 * Turns a JSON object whose field names are numeric ids into a list of Address. @JsonDeserialize
 * registers the nested Deserializer, which reads the whole tree and converts each field value with
 * the parser's codec. Entries are added in the order the fields are read, and the ids themselves
 * are dropped.
 */
package com.etsy.alittle.android.entity.address;

import com.etsy.alittle.android.entity.AbstractEntity;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
@JsonDeserialize(using = Addresses.Deserializer.class)
public class Addresses extends AbstractEntity<Integer> {
    private List<Address> address;

    public static class Deserializer extends
            JsonDeserializer<Addresses> {
        @Override
        public Addresses deserialize(JsonParser jp,
                                     DeserializationContext context) throws IOException {
            JsonNode node = jp.getCodec().readTree(jp);
            Addresses addresses = new Addresses();
            List<Address> addressList = new ArrayList<>();

            // Only entries keyed by a numeric id are addresses; others are skipped
            try {
                // On a node that is not an object, fields() yields no entries, so an array or
                // scalar input gives an empty list.
                Iterator<Map.Entry<String, JsonNode>> iterator = node.fields();
                while (iterator.hasNext()) {
                    Map.Entry<String, JsonNode> entry = iterator.next();
                    try {
                        // The parse result is discarded and serves only as a test: key "12" passes
                        // and "count" throws. A value that fails to convert to Address is skipped
                        // the same way.
                        Integer.parseInt(entry.getKey());
                        addressList.add(jp.getCodec().treeToValue(
                                entry.getValue(), Address.class));
                    } catch (Exception e) {
                        continue;
                    }
                }
            } catch (Exception e) {
            }

            // The list is set even when empty, so getAddress is not null after this deserializer
            // runs.
            addresses.setAddress(addressList);
            return addresses;
        }
    }
}
