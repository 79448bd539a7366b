/*
 * Lists the fixed facet names; the nested category ids use dotted paths such as
 * categoriesIds.first.
 */
package com.etsy.alittle.android.entity.algolia;

public class FacetFilters {

    public static final String[] FACETS = new String[]{
            "categories",
            "categoriesIds.first",
            "categoriesIds.second",
            "categoriesIds.third",
            "colorsIds",
            "materialsIds"};
}
