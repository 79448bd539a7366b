/*
 * Holds one search request (site, language, paging, query, sort, facets and filters) and converts
 * it to and from JSON through the nested Deserializer and Serializer. In memory, numericFilters is
 * a list of strings such as "price>=10.0", but on the wire it is a single comma-joined string. The
 * range, sales and getter helpers build those strings and read them back by prefix. Each range or
 * sales setter first removes any entries for its name, so repeated calls replace the filter
 * instead of adding to it. The facet helpers turn raw facet names into short labels by substring
 * match.
 */
package com.etsy.alittle.android.dto.search;

import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.dto.AbstractDTO;
import com.etsy.alittle.android.util.Logger;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;
import com.fasterxml.jackson.annotation.JsonProperty;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@JsonDeserialize(using = SearchDTO.Deserializer.class)
@JsonSerialize(using = SearchDTO.Serializer.class)
@EqualsAndHashCode(callSuper = false)
@ToString
public class SearchDTO extends AbstractDTO {
    /**
     * Log tag used when a numeric filter value cannot be parsed back to a Float.
     */
    private static final String TAG = SearchDTO.class.getSimpleName();

    private String site;
    private String lang;
    private Integer page;
    private Integer hitsPerPage;
    private String query;
    private Sort sort;
    @Setter private List<String> facets;
    @Setter private List<String> facetFilters;
    @Setter private List<String> numericFilters;
    /**
     * The price and size bounds are written only by addRangedNumericFilter, and neither the
     * Serializer nor the Deserializer includes them in JSON.
     */
    private float lowerPrice;
    private float upperPrice;
    private String sortFilter;
    private float lowerSize;
    private float upperSize;

    /**
     * Reads the whole object into a tree and then copies known keys one at a time. Unknown keys
     * are ignored, and the lowerPrice/upperPrice/lowerSize/upperSize fields are never filled from
     * JSON.
     */
    public static class Deserializer extends JsonDeserializer<SearchDTO> {
        @Override
        public SearchDTO deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
            // The full subtree is read before the loop, so a failure later on cannot leave the
            // parser positioned inside this object.
            JsonNode jsonNode = jp.getCodec().readTree(jp);
            SearchDTO searchDTO = new SearchDTO();

            try {
                Iterator<Map.Entry<String, JsonNode>> fields = jsonNode.fields();
                while (fields.hasNext()) {
                    Map.Entry<String, JsonNode> field = fields.next();

                    if (field.getKey().equals("site")) {
                        searchDTO.setSite(field.getValue().textValue());
                    } else if (field.getKey().equals("lang")) {
                        searchDTO.setLang(field.getValue().textValue());
                    } else if (field.getKey().equals("page")) {
                        // page and hitsPerPage are read with asText(), so both JSON numbers and
                        // numeric strings are accepted.
                        searchDTO.setPage(Integer.valueOf(field.getValue().asText()));
                    } else if (field.getKey().equals("hitsPerPage")) {
                        searchDTO.setHitsPerPage(Integer.valueOf(field.getValue().asText()));
                    } else if (field.getKey().equals("query")) {
                        searchDTO.setQuery(field.getValue().textValue());
                    } else if (field.getKey().equals("sort")) {
                        // Sort is mapped by the codec; its displayValue is read from the
                        // "display_value" key through its @JsonProperty.
                        searchDTO.setSort(jp.getCodec().treeToValue(field.getValue(), Sort.class));
                    } else if (field.getKey().equals("facets")) {
                        // Raw List.class: elements come back as whatever Jackson maps them to, so
                        // string arrays become lists of Strings.
                        searchDTO.setFacets(jp.getCodec().treeToValue(field.getValue(), List.class));
                    } else if (field.getKey().equals("facetFilters")) {
                        searchDTO.setFacetFilters(jp.getCodec().treeToValue(field.getValue(), List.class));
                    } else if (field.getKey().equals("numericFilters")) {
                        // numericFilters arrives as one comma-separated string. It is wrapped in a
                        // new ArrayList because Arrays.asList is fixed-size, and addNumericFilter
                        // and removeNumericFilter need to change it later. String.split drops
                        // trailing empty pieces, so "a,b," becomes ["a","b"].
                        searchDTO.setNumericFilters(new ArrayList<>(Arrays.asList(jp.getCodec().treeToValue(field.getValue(), String.class).split(","))));
                    }
                }
            } catch (Exception e) {
                // Any failure, such as a NumberFormatException for a page of "abc", ends the loop.
                // Keys read before it stay set, and the partly filled object is still returned.
                e.printStackTrace();
            }

            return searchDTO;
        }
    }

    public static class Serializer extends JsonSerializer<SearchDTO> {
        @Override
        public void serialize(SearchDTO value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
            // A HashMap is used, so the key order in the output is not fixed. Null fields are left
            // out entirely rather than written as JSON null.
            HashMap<String, Object> res = new HashMap<String, Object>();

            if (value.getSite() != null) {
                res.put("site", value.getSite());
            }

            if (value.getLang() != null) {
                res.put("lang", value.getLang());
            }

            if (value.getPage() != null) {
                res.put("page", value.getPage());
            }

            if (value.getHitsPerPage() != null) {
                res.put("hitsPerPage", value.getHitsPerPage());
            }

            if (value.getQuery() != null) {
                res.put("query", value.getQuery());
            }

            if (value.getSort() != null) {
                res.put("sort", value.getSort());
            }

            if (value.getFacets() != null) {
                res.put("facets", value.getFacets());
            }

            if (value.getFacetFilters() != null) {
                res.put("facetFilters", value.getFacetFilters());
            }

            // The entries are joined with a comma after each one, so ["price>=10.0","promo>=20.0"]
            // is written as "price>=10.0,promo>=20.0,". The Deserializer's split discards the
            // trailing comma. An empty list is written as "", which split reads back as a list
            // holding one empty string.
            if (value.getNumericFilters() != null) {
                StringBuilder sb = new StringBuilder();

                for (String param : value.getNumericFilters()) {
                    sb.append(param).append(",");
                }

                res.put("numericFilters", sb.toString());
            }

            jgen.writeObject(res);
        }
    }

    @Getter
    @EqualsAndHashCode
    @ToString
    public static class Sort {
        private String attribute;
        private String order;
        @JsonProperty("display_value")
        private String displayValue;

        /**
         * Falls back to the localized POPULARITY label when no display value was received or set.
         */
        public String getDisplayValue() {
            return displayValue == null ? Type.POPULARITY.name : displayValue;
        }

        public enum Type {
            /**
             * Labels are fetched from the application context when the enum is first loaded, so
             * AppInstance's context must already exist by the time Type is first touched.
             */
            POPULARITY(AppInstance.getContext().getString(R.string.popularity)),
            PRICE_ASC(AppInstance.getContext().getString(R.string.price_asc)),
            PRICE_DESC(AppInstance.getContext().getString(R.string.price_desc)),
            UNIT_PRICE_ASC(AppInstance.getContext().getString(R.string.unit_price_asc)),
            DATE_DESC(AppInstance.getContext().getString(R.string.date_desc));

            private String name;

            Type(String name) {
                this.name = name;
            }

            /**
             * Matches the localized label case-insensitively, not the constant's identifier. A
             * null or unmatched name yields POPULARITY.
             */
            public static Type fromString(String name) {
                if (name != null) {
                    for (Type t : Type.values()) {
                        if (name.equalsIgnoreCase(t.name)) {
                            return t;
                        }
                    }
                }

                return POPULARITY;
            }
        }
    }

    public void setSite(String site) {
        this.site = site;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setPage(Integer page) {
        this.page = page;
    }

    public void setHitsPerPage(Integer hitsPerPage) {
        this.hitsPerPage = hitsPerPage;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setSort(Sort sort) {
        this.sort = sort;
    }

    public String getSite() {
        return site;
    }

    public String getLang() {
        return lang;
    }

    public Integer getPage() {
        return page;
    }

    public Integer getHitsPerPage() {
        return hitsPerPage;
    }

    public String getQuery() {
        return query;
    }

    public Sort getSort() {
        return sort;
    }

    public List<String> getFacets() {
        return facets;
    }

    public List<String> getFacetFilters() {
        return facetFilters;
    }

    public List<String> getNumericFilters() {
        return numericFilters;
    }

    public float getLowerPrice() {
        return lowerPrice;
    }

    public float getUpperPrice() {
        return upperPrice;
    }

    public String getSortFilter() {
        return sortFilter;
    }

    public float getLowerSize() {
        return lowerSize;
    }

    public float getUpperSize() {
        return upperSize;
    }

    /**
     * Groups "name:value" entries by formatted facet label. For example, "categories.lvl0:A" and
     * "categories.lvl1:B" both go under "category" as [A, B]. Entries without exactly one colon
     * are skipped, and so are those whose label StringUtil.isNullOrBlank rejects, which includes
     * names that getFormattedFacetName does not recognize.
     */
    public HashMap<String, ArrayList<String>> getFormattedFacetFilters() {
        HashMap<String, ArrayList<String>> formattedFacetFilters = new HashMap<String, ArrayList<String>>();

        if (facetFilters != null) {
            for (String filter : facetFilters) {
                String[] arrayFilter = filter.split(":");

                if (arrayFilter.length == 2) {
                    String key = getFormattedFacetName(arrayFilter[0]);
                    String value = arrayFilter[1];

                    if (!StringUtil.isNullOrBlank(key)) {
                        if (formattedFacetFilters.containsKey(key)) {
                            formattedFacetFilters.get(key).add(value);
                        } else {
                            ArrayList<String> values = new ArrayList<String>();
                            values.add(value);
                            formattedFacetFilters.put(key, values);
                        }
                    }
                }
            }
        }

        return formattedFacetFilters;
    }

    /**
     * Builds a list of labels, keeping the first-seen order. Duplicate labels appear once, and
     * facets with no label are dropped.
     */
    public ArrayList<String> getFormattedFacetNames() {
        ArrayList<String> formattedFacetNames = new ArrayList<String>();

        if (facets != null) {
            for (String facet : facets) {
                String formattedFacetName = getFormattedFacetName(facet);

                if (formattedFacetName != null) {
                    if (!formattedFacetNames.contains(formattedFacetName)) {
                        formattedFacetNames.add(formattedFacetName);
                    }
                }
            }
        }

        return formattedFacetNames;
    }

    /**
     * The checks use contains and run in the order shown, and the first hit wins. So a name
     * containing both "price" and "promo" maps to "price", because that check comes earlier. A
     * name matching nothing yields null, and a null facetName throws.
     */
    private String getFormattedFacetName(String facetName) {
        String formattedFacetName = null;

        if (facetName.contains("categories")) {
            formattedFacetName = "category";
        } else if (facetName.contains("colorsIds")) {
            formattedFacetName = "color";
        } else if (facetName.contains("occasionId")) {
            formattedFacetName = "event";
        } else if (facetName.contains("shippingDelay")) {
            formattedFacetName = "express_shipping";
        } else if (facetName.contains("freeShipping")) {
            formattedFacetName = "free_shipping";
        } else if (facetName.contains("materialsIds")) {
            formattedFacetName = "material";
        } else if (facetName.contains("mondialRelay")) {
            formattedFacetName = "pickup";
        } else if (facetName.contains("price")) {
            formattedFacetName = "price";
        } else if (facetName.contains("receiverId")) {
            formattedFacetName = "recipient";
        } else if (facetName.contains("promo")) {
            formattedFacetName = "sales";
        } else if (facetName.contains("shippingTo")) {
            formattedFacetName = "shipping_destination";
        } else if (facetName.contains("shopStatus")) {
            formattedFacetName = "shop_legal_status";
        } else if (facetName.contains("styleId")) {
            formattedFacetName = "style";
        }

        return formattedFacetName;
    }

    /**
     * Every choice except POPULARITY overwrites all three Sort fields on the existing or newly
     * created Sort. POPULARITY, the default, sets sort to null, which drops it from serialized
     * output; getSortString then falls back to the popularity label. A null sortType throws when
     * switched on.
     */
    public void setSortFilter(Sort.Type sortType) {
        if (sort == null) {
            sort = new Sort();
        }

        switch (sortType) {
            case PRICE_ASC:
                sort.attribute = "price";
                sort.order = "asc";
                sort.displayValue = Sort.Type.PRICE_ASC.name;
                break;
            case PRICE_DESC:
                sort.attribute = "price";
                sort.order = "desc";
                sort.displayValue = Sort.Type.PRICE_DESC.name;
                break;
            case UNIT_PRICE_ASC:
                sort.attribute = "unit_price";
                sort.order = "asc";
                sort.displayValue = Sort.Type.UNIT_PRICE_ASC.name;
                break;
            case DATE_DESC:
                sort.attribute = "createdAt";
                sort.order = "desc";
                sort.displayValue = Sort.Type.DATE_DESC.name;
                break;
            case POPULARITY:
            default:
                sort = null;
                break;
        }
    }

    /**
     * When sort is null, a fresh Sort with no display value supplies the POPULARITY label.
     */
    public String getSortString() {
        return sort != null ? sort.getDisplayValue() : new Sort().getDisplayValue();
    }


    /**
     * The float is concatenated with Float.toString, so ("price", ">=", 10) produces
     * "price>=10.0". That is the format getNumericFilter and removeNumericFilter parse.
     */
    public void addNumericFilter(String filter, String op, float val) {
        if (numericFilters == null) {
            numericFilters = new ArrayList<>();
        }

        numericFilters.add(filter + op + val);
    }

    private void addLimitedNumericFilter(String filter, String op, float val, int limitVal) {
        // A value of zero or equal to the limit means the bound is open, so no entry is added.
        // With limit 500, the pair 0 and 500 adds nothing, while 20 and 500 adds only
        // "price>=20.0".
        if (val != limitVal && val != 0) {
            addNumericFilter(filter, op, val);
        }
    }

    /**
     * Scans every facet filter and keeps the last one containing "categories", on the basis that
     * later entries are deeper levels. It returns the text after the first colon. If that entry
     * has no colon, indexOf gives -1, so the whole string is returned.
     */
    public String getDeepestCategorySelected() {
        String result = null;

        if (facetFilters != null && !facetFilters.isEmpty()) {
            for (String filter : getFacetFilters()) {
                if (filter != null && filter.contains("categories")) {
                    result = filter;
                }
            }
        }

        if (result != null) {
            return result.substring(result.indexOf(':') + 1);
        } else {
            return null;
        }
    }

    public int getFacetFiltersCount() {
        return facetFilters != null ? facetFilters.size() : 0;
    }

    public int getNumericFiltersCount() {
        return numericFilters != null ? numericFilters.size() : 0;
    }

    /**
     * Adds at most two entries, a ">=" entry for the lower bound and a "<=" entry for the upper
     * bound, then records the bounds in the matching fields.
     */
    private void addRangedNumericFilter(String filter, float lowerVal, float upperVal, int limitVal) {
        addLimitedNumericFilter(filter, ">=", lowerVal, limitVal);
        addLimitedNumericFilter(filter, "<=", upperVal, limitVal);

        // The price range writes lowerPrice and upperPrice; the size range writes lowerSize and
        // upperSize. An upper value equal to the limit is kept as 0, so 0
        // means "no upper bound".
        if ("price".equals(filter)) {
            this.lowerPrice = lowerVal;
            this.upperPrice = upperVal == limitVal ? 0 : upperVal;
        } else {
            this.lowerSize = lowerVal;
            this.upperSize = upperVal == limitVal ? 0 : upperVal;
        }
    }

    public void addRangedPriceNumericFilter(float lowerPrice, float upperPrice, int limitPrice) {
        // Existing price entries are removed first so a new range replaces the old one instead of
        // adding to it.
        removeNumericFilter("price");
        addRangedNumericFilter("price", lowerPrice, upperPrice, limitPrice);
    }

    public Float getMaxPriceNumericFilter() {
        return getNumericFilter("price", "<=");
    }

    public Float getMinPriceNumericFilter() {
        return getNumericFilter("price", ">=");
    }

    /**
     * Removes every entry whose name matches exactly, whatever its operator. The cached bound
     * fields are left unchanged.
     */
    private void removeNumericFilter(String filter) {
        if (numericFilters == null) {
            return;
        }

        Iterator<String> iterator = numericFilters.iterator();

        while (iterator.hasNext()) {
            String numericFilter = iterator.next();
            // Splits on ">=", "<=", "=", "<" or ">", so "price>=10.0" gives ["price","10.0"]. Only
            // entries that split into exactly two parts are compared by name.
            String[] parts = numericFilter.split("((<|>)?=)|(<|>)");

            if (parts.length == 2 && parts[0].equals(filter)) {
                iterator.remove();
            }
        }
    }

    public void addRangedSizeNumericFilter(float lowerSize, float upperSize, int maxSize) {
        // Size filters use the name "sizes". The same remove-then-add order keeps only one size
        // range.
        removeNumericFilter("sizes");
        addRangedNumericFilter("sizes", lowerSize, upperSize, maxSize);
    }

    public Float getMaxSizeNumericFilter() {
        return getNumericFilter("sizes", "<=");
    }

    public Float getMinSizeNumericFilter() {
        return getNumericFilter("sizes", ">=");
    }

    /**
     * Removing first means a call with condition false, or with a null val, clears the sales
     * filter. val must parse as an integer, otherwise Integer.valueOf throws. For example, "30"
     * becomes "promo>=30.0".
     */
    public void addSalesNumericFilter(String val, boolean condition) {
        removeNumericFilter("promo");

        if (condition && val != null) {
            addNumericFilter("promo", ">=", Integer.valueOf(val));
        }
    }

    public Float getSalesNumericFilter() {
        return getNumericFilter("promo", ">=");
    }

    /**
     * Returns the value of the first entry that starts with filter+op, or null when there is none
     * or it fails to parse. The parse failure is logged. replaceAll treats filter+op as a regular
     * expression, which only works for names like these with no special characters.
     */
    private Float getNumericFilter(String filter, String op) {
        Float floatValue = null;
        if (numericFilters == null) {
            return floatValue;
        }
        for (String numericFilter : numericFilters) {
            if (numericFilter.startsWith(filter + op)) {
                try {
                    String sValue = numericFilter.replaceAll(filter + op, "");
                    floatValue = Float.valueOf(sValue);
                } catch (Exception e) {
                    Logger.e(TAG, e.getMessage());
                }
                // The loop stops at the first prefix match even when its value could not be
                // parsed.
                break;
            }
        }
        return floatValue;
    }


    /**
     * Adds the facet filters matching a category slug.
     *
     * @param slug a category slug
     */
    public void addCategoryBySlug(String slug) {
        // The list is created lazily. The metadata entries for the slug are appended without
        // checking for duplicates, so adding the same slug twice repeats its filters.
        if (getFacetFilters() == null) {
            facetFilters = new ArrayList<>();
        }
        List<String> filtersBySlug = AppInstance.getMetadata().getFacetsFiltersBySlug(slug);
        if (filtersBySlug != null) {
            facetFilters.addAll(filtersBySlug);
        }
    }

    public enum ShopStatus {
        /**
         * ALL has a null name, so fromString can never match it by name; it is reached only as the
         * fallback.
         */
        ALL(null), PROFESSIONAL("PROFESSIONAL"), INDIVIDUAL("INDIVIDUAL");

        private String name;

        ShopStatus(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Compares names case-insensitively. Null and unmatched input, including any text meant
         * for ALL, resolve to ALL.
         */
        public static ShopStatus fromString(String name) {
            if (name != null) {
                for (ShopStatus s : ShopStatus.values()) {
                    if (name.equalsIgnoreCase(s.getName())) {
                        return s;
                    }
                }
            }

            return ALL;
        }

        /**
         * Turns a raw status string into its localized shop-status label. Unknown or null input
         * uses the "all" label.
         */
        public static String displayValue(String status) {
            ShopStatus shopStatus = fromString(status);
            int strId = 0;

            switch (shopStatus) {
                case PROFESSIONAL:
                    strId = R.string.search_filters_shop_status_pro;
                    break;
                case INDIVIDUAL:
                    strId = R.string.search_filters_shop_status_individual;
                    break;
                case ALL:
                default:
                    strId = R.string.search_filters_shop_status_all;
                    break;
            }

            return AppInstance.getContext().getString(strId);
        }

        /**
         * Uses the same status mapping as displayValue, but picks the promotion-specific labels.
         */
        public static String displayPromoValue(String status) {
            ShopStatus shopStatus = fromString(status);
            int strId = 0;

            switch (shopStatus) {
                case PROFESSIONAL:
                    strId = R.string.search_filters_promo_pro;
                    break;
                case INDIVIDUAL:
                    strId = R.string.search_filters_promo_individual;
                    break;
                case ALL:
                default:
                    strId = R.string.search_filters_promo_all;
                    break;
            }

            return AppInstance.getContext().getString(strId);
        }
    }
}
