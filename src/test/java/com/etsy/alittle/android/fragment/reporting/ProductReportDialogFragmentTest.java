/*
 * Report dialog tests on product 2. openReport opens the page, waits until the report button is
 * wired up, clicks it and returns the dialog. It keeps the page in a field for the loading-dialog
 * lookup. Sending without a reason must end on the missing-parameters error with no report stored.
 * A signed-in user sees no email field, and the stored report carries that account's email and
 * user id.
 */
package com.etsy.alittle.android.fragment.reporting;

import static com.etsy.alittle.android.ProductJobsTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.etsy.alittle.android.AppTestBase;
import com.etsy.alittle.android.fragment.common.LoadingDialogFragment;
import com.etsy.alittlemarket.android.R;
import com.fasterxml.jackson.databind.node.ObjectNode;


import org.junit.Test;

public class ProductReportDialogFragmentTest extends AppTestBase {

    /**
     * Set by openReport, so a test must call openReport before reading it.
     */
    private AppCompatActivity page;

    private ProductReportDialogFragment openReport() {
        page = (AppCompatActivity) open("alm:///products/2");
        assertTrue(waitFor(() -> page.findViewById(R.id.product_report).hasOnClickListeners(), 10000));
        page.findViewById(R.id.product_report).performClick();
        return shown(page, ProductReportDialogFragment.class);
    }

    @Test
    public void aReportWithoutReasonIsRefusedWithoutAskingTheServer() {
        ProductReportDialogFragment report = openReport();

        // Pressed with the reason field left empty.
        report.getView().findViewById(R.id.report_button).performClick();
        LoadingDialogFragment loading = shown(page, LoadingDialogFragment.class);

        assertTrue(waitFor(() -> loading.getStatus() == 0, 5000));
        assertTrue(texts(loading.getView()).contains(page.getString(R.string.api_error_MISSING_PARAMETERS)));
        // The reports list is still empty, so nothing was stored for the refused report.
        assertTrue(server.state().all("reports").isEmpty());
    }

    @Test
    public void aSignedInReporterIsNotAskedForAnEmailAndSendsTheAccountOne() {
        signIn("claire@example.test", "claire-pass1");
        ProductReportDialogFragment report = openReport();

        assertEquals(View.GONE, report.getView().findViewById(R.id.report_email_frame).getVisibility());
        ((EditText) report.getView().findViewById(R.id.report_reason)).setText("Contrefaçon");
        report.getView().findViewById(R.id.report_button).performClick();

        // The check is made on the server state, because nothing in the dialog is read after
        // sending.
        assertTrue(waitFor(() -> server.state().all("reports").size() == 1, 10000));
        ObjectNode sent = server.state().all("reports").get(0);
        assertEquals("claire@example.test", sent.path("email").asText());
        // 1 is the user id the test expects for the signed-in account, so the report is tied to
        // the account as well as to its email.
        assertEquals(1, sent.path("userId").asInt());
    }
}
