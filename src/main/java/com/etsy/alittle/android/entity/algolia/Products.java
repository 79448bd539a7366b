/*
 * Holds one page of product search results as a plain data object: the matching product hits,
 * facet data, the query text and counts reported by the search response. Lombok's @Data generates
 * setters, equals and hashCode, while the getters written here take the place of the ones Lombok
 * would generate.
 */
package com.etsy.alittle.android.entity.algolia;

import com.etsy.alittle.android.entity.AbstractEntity;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = false)
@ToString
public class Products extends AbstractEntity<Integer> {

    /**
     * Products on the current page, so its size is expected to be at most hitsPerPage; it stays
     * null if the response carries no hits.
     */
    private List<Product> hits;
    private Facets facets;
    private String query;
    private String queryAfterRemoval;
    private long processingTime;
    private int nbShops;
    private int nbHits;
    private int nbPages;
    private int page;
    private int hitsPerPage;

    /**
     * Returns the list itself rather than a copy, so changes made by callers show up in this
     * object.
     */
    public List<Product> getHits() {
        return hits;
    }

    public Facets getFacets() {
        return facets;
    }

    public String getQuery() {
        return query;
    }

    public String getQueryAfterRemoval() {
        return queryAfterRemoval;
    }

    public long getProcessingTime() {
        return processingTime;
    }

    public int getNbShops() {
        return nbShops;
    }

    public int getNbHits() {
        return nbHits;
    }

    public int getNbPages() {
        return nbPages;
    }

    public int getPage() {
        return page;
    }

    public int getHitsPerPage() {
        return hitsPerPage;
    }
}
