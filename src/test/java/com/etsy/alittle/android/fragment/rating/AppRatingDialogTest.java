/*
 * Tests when the app-rating prompt appears. show asks for the dialog under a tag, runs the pending
 * fragment transactions so that any dialog is added at once, and reports whether a fragment with
 * that tag now exists. finished counts the calls of the callback passed in. The test expects that
 * callback on each refusal and not when the dialog is shown.
 */
package com.etsy.alittle.android.fragment.rating;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.etsy.alittle.android.AppTestBase;
import com.etsy.alittle.android.activity.TextActivity;
import com.etsy.alittle.android.fragment.rating.AppRatingDialog.RateAppCondition;

import org.junit.Test;

public class AppRatingDialogTest extends AppTestBase {

    /**
     * A one-slot array, so the callback lambda can increment it.
     */
    private final int[] finished = {0};

    private boolean show(RateAppCondition condition, FragmentManager fm, String tag) {
        AppRatingDialog.showRatingDialogContains(condition, () -> finished[0]++, fm, tag);
        fm.executePendingTransactions();
        return fm.findFragmentByTag(tag) != null;
    }

    @Test
    public void thePromptShowsOncePerVersionForAConfiguredConditionToASignedInUser() {
        FragmentManager fm = ((AppCompatActivity) launch(TextActivity.class, new Intent())).getSupportFragmentManager();

        assertEquals(false, show(RateAppCondition.VIEW_APPEAR, fm, "signed-out"));
        signIn("claire@example.test", "claire-pass1");
        assertEquals(false, show(RateAppCondition.CONTINUE_SHOPPING, fm, "not-configured"));
        // Both refusals, one while signed out and one for a condition that is not configured, ran
        // the callback at once.
        assertEquals(2, finished[0]);

        assertEquals(true, show(RateAppCondition.VIEW_APPEAR, fm, "first"));
        // Showing the dialog leaves the count at 2. The second request for the same condition is
        // refused and runs the callback, making it 3.
        assertEquals(2, finished[0]);
        assertEquals(false, show(RateAppCondition.VIEW_APPEAR, fm, "again"));
        assertEquals(3, finished[0]);
    }
}
