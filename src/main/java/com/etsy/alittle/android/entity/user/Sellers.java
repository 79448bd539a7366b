/*
 * Holds two user lists, sellers and results, plus a Meta object; Lombok @Data generates their
 * accessors and equality.
 */
package com.etsy.alittle.android.entity.user;

import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittle.android.entity.common.Meta;

import java.util.List;

import lombok.Data;

@Data
public class Sellers extends AbstractEntity<Integer> {

    private Meta meta;

    private List<User> sellers;

    private List<User> results;
}
