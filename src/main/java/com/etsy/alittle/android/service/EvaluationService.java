/*
 * A static facade that forwards paged evaluation lookups for a shop to one DAO on a shared
 * instance built when the class loads.
 */
package com.etsy.alittle.android.service;

import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.dao.evaluation.EvaluationsDAO;
import com.etsy.alittle.android.entity.evaluation.Evaluations;

public class EvaluationService {

    private static final EvaluationService INSTANCE = new EvaluationService();

    private final EvaluationsDAO mEvaluationsDAO = new EvaluationsDAO();

    private EvaluationService() {
    }

    public static void get(int shopId, int page, DAOCallback<Evaluations> callback) {
        INSTANCE.mEvaluationsDAO.get(shopId, page, callback);
    }

    /**
     * Passes through the page size that the DAO uses for the page argument of get.
     */
    public static int getHitsPerPage() {
        return INSTANCE.mEvaluationsDAO.getHitsPerPage();
    }
}
