/*
 * Builds a debug screen with three entry points. A spinner of Navigator debug pages has a button
 * that opens the chosen page, one row shows the app rating dialog, and another row opens the
 * config flags screen. mDebugPage holds the selected page, and getNavigatorId reads which id
 * placeholder that page contains. updateDebugIdEditText shows the numeric id field only for pages
 * with such a placeholder. The button then navigates to the page, passing the field's number under
 * that placeholder name.
 */
package com.etsy.alittle.android.fragment.debug;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.etsy.alittle.android.fragment.common.TrackingAbstractBaseFragment;
import com.etsy.alittle.android.fragment.rating.AppRatingDialog;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.listener.OnFinishListener;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;

import java.util.List;

import roboguice.inject.InjectView;

public class DebugFragment extends TrackingAbstractBaseFragment {

    private static final String TAG = DebugFragment.class.getSimpleName();

    @InjectView(R.id.debug_page)
    private Spinner mDebugPageSpinner;

    @InjectView(R.id.debug_id_layout)
    private ViewGroup mDebugIdLayout;

    @InjectView(R.id.debug_id)
    private EditText mDebugIdEditText;

    @InjectView(R.id.debug_button)
    private TextView mDebugButton;

    @InjectView(R.id.debug_rating_dialog_layout)
    private ViewGroup mDebugRatingDialogLayout;

    @InjectView(R.id.debug_config_flags_layout)
    private ViewGroup mDebugConfigFlagsLayout;

    /**
     * Route of the selected debug page; it stays null when Navigator returns no debug pages.
     */
    private String mDebugPage;

    public static DebugFragment newInstance() {
        return new DebugFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_debug;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setDebugPagesRedirection();
        setRatingDialogStart();
        setConfigFlagsStart();
    }

    private void setRatingDialogStart() {
        ((TextView) mDebugRatingDialogLayout.findViewById(R.id.info_text)).setText(getString(R.string.debug_start_rating_dialog));
        CompatUtil.setOnClickListener(mDebugRatingDialogLayout, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View view) {
                // When the dialog finishes, the app goes to home at position 0. The dialog tag
                // joins the dialog's tag and this fragment's tag.
                new AppRatingDialog().show(new OnFinishListener() {
                    @Override
                    public void onFinish() {
                        Navigator.navigate(getContext(), "alm://home",
                                new Navigator.Param("position", 0));
                    }
                }, getChildFragmentManager(), AppRatingDialog.TAG + "." + TAG);
            }
        });
    }

    private void setConfigFlagsStart() {
        ((TextView) mDebugConfigFlagsLayout.findViewById(R.id.info_text)).setText(getString(R.string.debug_start_config_flags));
        CompatUtil.setOnClickListener(mDebugConfigFlagsLayout, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                // Opens the config flags screen through its Navigator route.
                Navigator.navigate(getContext(), "alm:///config_flags");
            }
        });
    }

    private void setDebugPagesRedirection() {
        List<String> debugPages = Navigator.getDebugPages();
        // This runs before any page is chosen, so with mDebugPage still null the id field starts
        // hidden and set to 0.
        updateDebugIdEditText();
        // With a null or empty page list, the spinner gets no adapter and the button gets no click
        // listener.
        if (debugPages != null && !debugPages.isEmpty()) {
            mDebugPage = Navigator.getDebugPages().get(0);
            mDebugPageSpinner.setAdapter(new ArrayAdapter<>(getContext(),
                    R.layout.spinner_item_primary, Navigator.getDebugPages()));
            mDebugPageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Choosing a page resets the id field to 0 and shows or hides it for the new
                    // page.
                    mDebugPage = Navigator.getDebugPages().get(position);
                    updateDebugIdEditText();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    //Do nothing
                }
            });
            CompatUtil.setOnClickListener(mDebugButton, new TrackingOnClickListener() {
                @Override
                public void onViewClick(View v) {
                    String navigatorId = getNavigatorId();
                    if (!StringUtil.isNullOrBlank(navigatorId)) {
                        // An empty id field sends 0. For example, a page containing {seller_id}
                        // with 42 typed in navigates with the param seller_id = 42.
                        Navigator.navigate(getContext(), mDebugPage,
                                new Navigator.Param(navigatorId, mDebugIdEditText.getText().toString().isEmpty() ? 0 : Integer.valueOf(mDebugIdEditText.getText().
                                        toString())));
                    } else {
                        Navigator.navigate(getContext(), mDebugPage);
                    }
                }
            });
        }
    }

    /**
     * Checks the placeholders in a fixed order (id, conversation_id, product_id, seller_id) and
     * returns the first one found as the param name. Returns null when the page is blank or has
     * none of them.
     */
    private String getNavigatorId() {
        String navigatorId = null;
        if (!StringUtil.isNullOrBlank(mDebugPage)) {
            if (mDebugPage.contains("{id}")) {
                navigatorId = "id";
            } else if (mDebugPage.contains("{conversation_id}")) {
                navigatorId = "conversation_id";
            } else if (mDebugPage.contains("{product_id}")) {
                navigatorId = "product_id";
            } else if (mDebugPage.contains("{seller_id}")) {
                navigatorId = "seller_id";
            }
        }
        return navigatorId;
    }

    private void updateDebugIdEditText() {
        mDebugIdLayout.setVisibility(!StringUtil.isNullOrBlank(getNavigatorId()) ? View.VISIBLE : View.GONE);
        // Resets the field to 0 even when it is hidden.
        mDebugIdEditText.setText(String.valueOf(0));
    }
}
