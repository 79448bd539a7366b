/*
 * A node in a category tree, holding a title, images, product count and slug, with child
 * categories nested as the same type; Lombok's @Data generates its accessors.
 */
package com.etsy.alittle.android.entity.metadata;

import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittle.android.entity.product.ProductStates;

import java.util.List;

import lombok.Data;

@Data
public class Category extends AbstractEntity<String> {

    private String title;

    private String image;

    private ProductStates.Picture placeholderImage;

    private int nbProducts;

    private List<Category> categories;

    private String slug;

}
