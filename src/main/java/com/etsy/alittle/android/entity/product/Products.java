/*
 * A search or listing response holding paging meta, facets, two product lists and the query
 * string, with Lombok generating its accessors.
 */
package com.etsy.alittle.android.entity.product;

import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittle.android.entity.algolia.Facets;
import com.etsy.alittle.android.entity.common.Meta;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode(callSuper = false)
@Data
@ToString
public class Products extends AbstractEntity<Integer> {
	private Meta meta;
	private Facets facets;
	private List<Product> products;
	private List<Product> results;
	private String query;
}
