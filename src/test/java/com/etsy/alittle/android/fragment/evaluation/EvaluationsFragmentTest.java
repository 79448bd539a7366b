/*
 * Opens seller 3's evaluations page twice. The first time it checks one evaluation's text and the
 * count of two in the title. The second time every one of those evaluations is marked inactive in
 * the server state, and the placeholder title must show instead.
 */
package com.etsy.alittle.android.fragment.evaluation;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.etsy.alittle.android.AppTestBase;
import com.etsy.alittlemarket.android.R;

import org.junit.Test;

public class EvaluationsFragmentTest extends AppTestBase {

    @Test
    public void theTitleCountsTheReceivedEvaluationsAndNoneShowsThePlaceholder() {
        Activity evaluations = open("alm:///sellers/3/evaluations");
        assertTrue(shows(evaluations, "Bol ébréché, vendeur arrangeant."));
        assertTrue(shows(evaluations, evaluations.getString(R.string.evaluations_title) + " (2)"));

        server.state().where("evaluations", e -> e.path("userId").asInt() == 3).forEach(e -> e.put("active", false));
        Activity empty = open("alm:///sellers/3/evaluations");
        assertTrue(shows(empty, empty.getString(R.string.evaluations_placeholder_title)));
    }
}
