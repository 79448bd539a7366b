/*
 * Models the facets of an Algolia search result as a list of named facets, each holding items with
 * a value, a count and a selected flag. The Deserializer turns a JSON object that maps facet names
 * to value-count maps into this list. It keeps only facet names listed in FacetFilters.FACETS, in
 * that order, and only items with positive counts. The Serializer writes the same map shape back.
 * stringFilterName resolves a raw value into a display label through the app Metadata, which
 * FacetItem ordering relies on, and getFacetFilters builds "facet:value" strings for the selected
 * items.
 */
package com.etsy.alittle.android.entity.algolia;

import android.support.annotation.NonNull;

import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittle.android.entity.metadata.Metadata;
import com.etsy.alittle.android.util.Logger;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode
@JsonDeserialize(using = Facets.Deserializer.class)
@JsonSerialize(using = Facets.Serializer.class)
public class Facets {

    private static final String TAG = Facets.class.getSimpleName();

    /**
     * Read without null checks by getFacetFilters and the Serializer, so it must be set first; the
     * Deserializer sets it to a list even when parsing fails.
     */
    private List<Facet> facets;

    @NoArgsConstructor
    @Data
    @EqualsAndHashCode(callSuper = false)
    public static class Facet extends AbstractEntity<Integer> {

        private String name;
        private List<FacetItem> items;

        @Data
        @NoArgsConstructor
        @EqualsAndHashCode(callSuper = false)
        public static class FacetItem extends AbstractEntity<Integer> implements Comparable<FacetItem> {

            public static String MULTICOLOR = "#FFF";

            private String name;
            /**
             * Set by the Deserializer to the owning facet's name; getFacetFilters uses it in place
             * of the parent name when it is non-null.
             */
            private String facetName;
            private int count;
            private boolean selected;

            /**
             * Orders items case-insensitively by their resolved labels rather than raw values, and
             * looks up the metadata again on each comparison; without metadata, raw values "12"
             * and "3" compare as strings, so "12" sorts first.
             */
            @Override
            public int compareTo(@NonNull FacetItem another) {
                String that = stringFilterName(this.facetName, this.name).toLowerCase();
                String other = stringFilterName(another.facetName, another.name).toLowerCase();

                return that.compareTo(other);
            }
        }
    }

    public static String[] getFacetTypes() {
        return FacetFilters.FACETS;
    }

    /**
     * Returns the metadata label for facetItem under the given facet type. It falls back to
     * facetItem itself when facet or metadata is null, the facet type has no case, the lookup
     * finds nothing, or the lookup throws.
     */
    public static String stringFilterName(String facet, String facetItem) {

        Metadata metadata = AppInstance.getMetadata();
        String res = null;

        if (facet != null) {
            if (metadata != null) {
                try {
                    switch (facet) {
                        case "categoriesIds.first":
                            res = metadata.getCategories1().get(facetItem);
                            break;
                        case "categoriesIds.second":
                            res = metadata.getCategories2().get(facetItem);
                            break;
                        case "categoriesIds.third":
                            res = metadata.getCategories3().get(facetItem);
                            break;
                        case "styleId":
                            res = metadata.getStyles().get(facetItem);
                            break;
                        case "occasionId":
                            res = metadata.getEvents().get(facetItem);
                            break;
                        case "materialsIds":
                            res = metadata.getMaterials().get(facetItem);
                            break;
                        case "colorsIds":
                            res = metadata.getColors().get(facetItem);
                            break;
                        case "receiverId":
                            res = metadata.getRecipients().get(facetItem);
                            break;
                        case "unit":
                            res = metadata.getUnits().get(facetItem);
                            break;
                    }
                } catch (Exception e) {
                    Logger.e(TAG, e.getMessage());
                }
            }
        }

        if (res != null) {
            facetItem = res;
        }

        return facetItem;
    }

    /**
     * Builds one "facet:value" string per selected item across all facets, keeping first-seen
     * order; for example, styleId items "4" (selected) and "7" (not selected) yield ["styleId:4"].
     */
    public List<String> getFacetFilters() {

        List<String> res = new ArrayList<>();
        // generate the strings required for algolia
        for (Facet f : facets) {
            for (Facet.FacetItem item : f.getItems()) {

                String rString = String.format("%s:%s",
                        item.getFacetName() != null ? item.getFacetName() : f.getName(), item.getName());

                // The contains check drops repeats of the same facet and value, at a linear cost
                // per item.
                if (item.isSelected() && !res.contains(rString)) {
                    res.add(rString);
                }
            }
        }

        return res;
    }

    public static class Serializer extends JsonSerializer<Facets> {
        @Override
        public void serialize(Facets value, JsonGenerator gen, SerializerProvider serializers) throws IOException {

            // Writes {facetName: {itemName: count}}, dropping the selected flag and facetName. The
            // HashMaps keep no item order, and a repeated item name keeps the last count.
            HashMap<String, HashMap<String, Integer>> res = new HashMap<>();

            for (Facet facet : value.getFacets()) {

                HashMap<String, Integer> facets = new HashMap<>();

                for (Facet.FacetItem item : facet.getItems()) {
                    facets.put(item.getName(), item.getCount());
                }

                res.put(facet.getName(), facets);
            }

            gen.writeObject(res);
        }
    }

    public static class Deserializer extends JsonDeserializer<Facets> {

        @Override
        public Facets deserialize(JsonParser jp, DeserializationContext context) throws IOException {

            // The input is read as a tree first so it can be converted to nested maps in one step;
            // JSON keys not listed in getFacetTypes are ignored.
            JsonNode node = jp.getCodec().readTree(jp);

            Facets facets = new Facets();
            List<Facet> facetList = new ArrayList<>();

            // A conversion failure is swallowed, so the result still has a list, holding the
            // facets built before the failure.
            try {

                HashMap<String, HashMap<String, Integer>> res =
                        jp.getCodec().treeToValue(node, HashMap.class);

                for (String facetName : Facets.getFacetTypes()) {

                    HashMap<String, Integer> facetItem = res.get(facetName);

                    if (facetItem != null) {

                        Facet facet = new Facet();
                        List<Facet.FacetItem> items = new ArrayList<>();
                        facet.setName(facetName);

                        for (Map.Entry<String, Integer> entry : facetItem.entrySet()) {
                            // Zero and negative counts drop the item; for example,
                            // {"styleId":{"4":3,"7":0}} yields a single item "4" with count 3.
                            if (entry.getValue() > 0) {
                                Facet.FacetItem item = new Facet.FacetItem();
                                item.setName(entry.getKey());
                                item.setCount(entry.getValue());
                                item.setFacetName(facetName);
                                items.add(item);
                            }
                        }

                        // A facet left with no items is omitted entirely rather than kept as an
                        // empty facet.
                        if (items.size() > 0) {
                            facet.setItems(items);
                            facetList.add(facet);
                        }
                    }
                }

            } catch (Exception e) {
                // do nothing
            }

            // The list is set even when it is empty, so later calls to getFacets see a list rather
            // than null.
            facets.setFacets(facetList);
            return facets;
        }
    }
}
