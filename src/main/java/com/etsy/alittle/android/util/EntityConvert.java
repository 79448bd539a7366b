/*
 * Turns a page of search-index hits into the app's Products entity, copying each hit's fields onto
 * a new Product and carrying the facets over unchanged. The one-argument overload passes
 * checkStates=true, which drops every hit that lacks its states block; with false such hits are
 * kept but get no favorite flag or pictures from states.
 */
package com.etsy.alittle.android.util;

import com.etsy.alittle.android.entity.product.Product;
import com.etsy.alittle.android.entity.product.Products;

import java.util.ArrayList;
import java.util.List;

public class EntityConvert {

    public static Products algoliaToProducts(com.etsy.alittle.android.entity.algolia.Products productsAlgolia) {
        return algoliaToProducts(productsAlgolia, true);
    }

    public static Products algoliaToProducts(com.etsy.alittle.android.entity.algolia.Products productsAlgolia, boolean checkStates) {
        Products products = new Products();
        List<Product> productList = new ArrayList<>();

        // With null hits the result holds an empty product list, while facets are still copied.
        if (productsAlgolia.getHits() != null) {
            for (com.etsy.alittle.android.entity.algolia.Product productAlgolia : productsAlgolia.getHits()) {
                Product product = new Product();
                product.setId(productAlgolia.getObjectID());
                product.setTitle(productAlgolia.getTitle());
                product.setPrice(productAlgolia.getPrice());
                product.setSellerId(productAlgolia.getSellerId());
                product.setSellerNickname(productAlgolia.getShopName());
                product.setDiscountPrice(productAlgolia.getPromotionalPrice());
                product.setPromo(productAlgolia.getPromo());
                // A null picture is not copied, so the Product keeps whatever default it was built
                // with.
                if (productAlgolia.getPicture() != null) {
                    product.setAlgoliaPicture(productAlgolia.getPicture());
                }
                product.setFreeShipping(productAlgolia.getFreeShipping());
                product.setFreeShippingMinimumPrice(productAlgolia.getFreeShippingMinimumPrice());
                // only assign States if they exist
                if (productAlgolia.getStates() != null) {
                    product.setFavorite(productAlgolia.getStates().isFavorite());
                    product.setFirstPicture(productAlgolia.getStates().getFirstPicture());
                    product.setPictures(productAlgolia.getStates().getPictures());
                } else if (checkStates) {
                    continue;
                }
                productList.add(product);
            }
        }
        products.setFacets(productsAlgolia.getFacets());
        products.setProducts(productList);
        return products;
    }

}
