/*
 * Request body carrying a batch of search queries, each naming an index and a params string;
 * Lombok supplies the setters while the getters are written out.
 */
package com.etsy.alittle.android.dto.search;

import com.etsy.alittle.android.dto.AbstractDTO;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

/**
 * Equality and hash code compare only the requests list and ignore the superclass.
 */
@EqualsAndHashCode(callSuper = false)
@ToString
public class AlgoliaDTO extends AbstractDTO {

    @Setter
    private List<QueryDTO> requests;

    public List<QueryDTO> getRequests() {
        return requests;
    }

    @EqualsAndHashCode(callSuper = false)
    @ToString
    public static class QueryDTO {

        @Setter
        private String indexName;

        @Setter
        private String params;

        public String getIndexName() {
            return indexName;
        }

        public String getParams() {
            return params;
        }
    }
}
