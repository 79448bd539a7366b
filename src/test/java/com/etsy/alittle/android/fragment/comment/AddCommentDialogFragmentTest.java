/*
 * Checks that the product page's comment dialog turns down a comment made only of spaces. A
 * signed-in user opens the dialog on product 1 and sends three spaces. The loading dialog must end
 * on the missing-parameters error, and the product's comments in the server state must stay at
 * two.
 */
package com.etsy.alittle.android.fragment.comment;

import static com.etsy.alittle.android.ProductJobsTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import com.etsy.alittle.android.AppTestBase;
import com.etsy.alittle.android.fragment.common.LoadingDialogFragment;
import com.etsy.alittlemarket.android.R;


import org.junit.Test;

public class AddCommentDialogFragmentTest extends AppTestBase {

    @Test
    public void aBlankCommentIsRefusedWithoutAskingTheServer() {
        signIn("claire@example.test", "claire-pass1");
        AppCompatActivity page = (AppCompatActivity) open("alm:///products/1");
        // The button gets its listener only once the page has loaded, so a click before then would
        // do nothing.
        assertTrue(waitFor(() -> page.findViewById(R.id.add_comment_button).hasOnClickListeners(), 10000));
        page.findViewById(R.id.add_comment_button).performClick();
        AddCommentDialogFragment add = shown(page, AddCommentDialogFragment.class);

        ((EditText) add.getView().findViewById(R.id.add_comment_content)).setText("   ");
        add.getView().findViewById(R.id.add_comment_button).performClick();
        LoadingDialogFragment loading = shown(page, LoadingDialogFragment.class);

        assertTrue(waitFor(() -> loading.getStatus() == 0, 5000));
        assertTrue(texts(loading.getView()).contains(page.getString(R.string.api_error_MISSING_PARAMETERS)));
        // Two is the number of comments product 1 already holds; a third would mean the blank
        // comment was stored.
        assertEquals(2, server.state().where("comments", c -> c.path("productId").asInt() == 1).size());
    }
}
