package com.etsy.alittle.android.dao.api;

import com.etsy.alittle.android.dao.AbstractDAO;
import com.etsy.alittle.android.entity.AbstractEntity;

/**
 * Base DAO for home API requests.
 *
 * Subclasses define which type the response is parsed into.
 */
public abstract class AbstractHomeApiDAO<T extends AbstractEntity<Integer>> extends AbstractDAO {
    /**
     * Subclasses supply the response type as the type parameter.
     */
    private static final String TAG = AbstractHomeApiDAO.class.getSimpleName();
}
