/*
 * Turns email addresses, phone numbers and URLs matching one domain pattern in a TextView into
 * links. It also makes a TextView selectable, reports copy actions to AnalyticsService, and can
 * forward taps to another view.
 */
package com.etsy.alittle.android.util;

import android.text.util.Linkify;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.service.AnalyticsService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextViewUtil {

    public static final String TAG = TextViewUtil.class.getSimpleName();

    public static void linkify(TextView textView) {
        // This mask call runs first because it clears existing URL spans before adding its own.
        // The pattern call below only adds spans, so both sets survive.
        Linkify.addLinks(textView, Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);

        Linkify.TransformFilter transformFilter = new Linkify.TransformFilter() {
            @Override
            public final String transformUrl(final Matcher match, String res) {
                res = match.group().toLowerCase();
                if (!res.startsWith("http://") && !res.startsWith("https://")) return "http://" + res;
                return res;
            }
        };

        // Matches an optional http or https scheme, an optional subdomain, either listed host and
        // an optional path up to the next space, ignoring case.
        Pattern pattern = Pattern.compile("(https?:\\/\\/)?(([a-zA-Z0-9._-]+)\\.)?sample(shop|sewing)\\.example(\\/([^ ]*))?", Pattern.CASE_INSENSITIVE);
        Linkify.addLinks(textView, pattern, "", null, transformFilter);
    }

    public static void setTextIsSelectable(final View clickableView, TextView textView, final String action) {
        textView.setTextIsSelectable(true);
        // When a clickable view is given, taps on the text are passed to it so the text acts as
        // part of that view.
        if (clickableView != null) {
            CompatUtil.setOnClickListener(textView, new TrackingOnClickListener() {
                @Override
                public void onViewClick(View v) {
                    clickableView.performClick();
                }
            });
        }
        textView.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                // Returning false lets the system still perform the copy. The copy item only adds
                // an analytics event named action plus ".copy".
                if (menuItem.getItemId() == android.R.id.copy) {
                    AnalyticsService.sendEvent(AnalyticsService.Category.UX, action + ".copy", AnalyticsService.Gesture.LONG_CLICK);
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {

            }
        });
    }
}
