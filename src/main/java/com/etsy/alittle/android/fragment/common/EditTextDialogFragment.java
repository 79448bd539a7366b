/*
 * Form dialog that edits one text value under a word-count rule. show stores the initial text, the
 * hint, the advice texts, the minimum and extra allowed word counts and the new-line option before
 * the dialog appears. onViewCreated applies these values, and a text watcher keeps a counter label
 * showing the words still needed or the words left. On submit, too few words opens an error dialog
 * that cannot be cancelled; otherwise the listener receives the text, or null for an empty field,
 * and the dialog is dismissed.
 */
package com.etsy.alittle.android.fragment.common;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.listener.OnFinishListener;
import com.etsy.alittle.android.listener.OnTextChangedListener;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

public class EditTextDialogFragment extends FormDialogFragment {

    private static final String TAG = EditTextDialogFragment.class.getSimpleName();

    @InjectView(R.id.dialog_product_form_edit_text)
    private EditText mEditText;

    /**
     * One injected dialog, shown again each time the advice label is tapped.
     */
    @Inject
    protected InfoDialogFragment mInfoDialog;

    @InjectView(R.id.dialog_product_form_advice)
    private TextView tvAdvice;

    @InjectView(R.id.dialog_product_form_word_count)
    private TextView tvWordCount;

    protected String mTextValue;
    protected String mTextHint;

    protected String mAdviceTitle;
    protected String mAdviceContent;

    /**
     * mMaxWordCount counts the words allowed beyond the minimum, not a total: the limit used below
     * is mMinWordCount + mMaxWordCount.
     */
    protected int mMinWordCount;
    protected int mMaxWordCount;

    protected boolean mAllowNewLine;

    protected OnTextChangedListener onTextChangedListener;
    private MaterialDialog mErrorDialog;

    public void setOnTextChangedListener(OnTextChangedListener onTextChangedListener) {
        this.onTextChangedListener = onTextChangedListener;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_catalog_product_form_item;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        CompatUtil.setOnClickListener(tvAdvice, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                mInfoDialog.show(
                    mAdviceTitle,
                    mAdviceContent,
                    getChildFragmentManager(),
                    "infoEditTextDialog"
                );
            }
        });

        mEditText.setHint(mTextHint);
        mEditText.setHorizontallyScrolling(false);
        mEditText.setMaxLines(6);
        // setSingleLine comes last, so in single-line mode it overrides the wrapping and six-line
        // settings above.
        if (! mAllowNewLine) {
            mEditText.setSingleLine();
        }

        // The text is set in this callback, which runs after the watcher below is registered, so
        // the watcher fills in the counter for the initial text.
        CompatUtil.addOnGlobalLayoutListener(mEditText, new OnFinishListener() {
            @Override
            public void onFinish() {
                mEditText.setText(mTextValue);
            }
        });

        mEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) { }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) { }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                int wordCount = StringUtil.wordCount(s.toString());
                // Example: with a minimum of 10 and 7 words, needed is 3 and the plural needed
                // text is shown in orange; with 9 words, needed is 1 and the singular text is
                // used.
                if (wordCount < mMinWordCount) {

                    int needed = Math.max(mMinWordCount - wordCount, 0);
                    tvWordCount.setText(
                        String.format(
                            needed > 1 ?
                            getString(R.string.dialog_product_form_word_count_needed_plural) :
                            getString(R.string.dialog_product_form_word_count_needed),
                        needed)
                    );
                    tvWordCount.setTextAppearance(getActivity(), R.style.AppText_Orange);
                } else {
                    // At or past the minimum, the label shows the words left before the limit,
                    // floored at 0, while the red style uses the unfloored difference. Example:
                    // minimum 10 and max 20 give a limit of 30, so 25 words shows 5 left in gray,
                    // and 32 words shows 0 in red.
                    int max = Math.max(mMinWordCount + mMaxWordCount - wordCount, 0);
                    tvWordCount.setText(
                            String.format(
                                max > 1 ?
                                getString(R.string.dialog_product_form_word_count_left_plural) :
                                getString(R.string.dialog_product_form_word_count_left),
                                max
                            )
                    );
                    tvWordCount.setTextAppearance(
                        getActivity(),
                        mMinWordCount + mMaxWordCount - wordCount < 0 ? R.style.AppText_Red : R.style.AppText_Gray
                    );
                }
            }
        });
    }

    @Override
    protected boolean hasChanged() {
        // Compared with the value passed to show, not with the last submitted text.
        return ! StringUtil.equals(mEditText.getText().toString(), mTextValue, true);
    }

    @Override
    protected void submit() {
        // Without a listener, submit does nothing and the dialog stays open.
        if (onTextChangedListener != null) {

            int wordCount = StringUtil.wordCount(mEditText.getText().toString());
            // Only the minimum blocks submission; text over the limit is accepted and only
            // coloured red. Example: a minimum of 5 with 3 words reports 2 missing.
            if (wordCount < mMinWordCount) {

                mErrorDialog = new MaterialDialog.Builder(getActivity())
                        .title(R.string.catalog_product_quantity_dialog_exit_title)
                        .content(
                            StringUtil.format(
                                getString(R.string.catalog_all_dialogs_missing_words),
                                mMinWordCount - wordCount
                            )
                        )
                        .positiveText(android.R.string.ok)
                        .cancelable(false)
                        .build();
                mErrorDialog.show();
            } else {
                // An empty field is reported as null rather than as an empty string.
                onTextChangedListener.textChanged(
                        mEditText.getText().toString().isEmpty() ? null : mEditText.getText().toString()
                );
                dismiss();
            }
        }
    }

    public void show(
            String text,
            String hint,
            String title,
            String adviceTitle,
            String adviceContent,
            int minWordCount,
            int maxWordCount,
            boolean allowNewLine,
            FragmentManager fm,
            String tag
    ) {
        // Stored before the dialog is shown so onViewCreated and the watcher can read them;
        // calling the base show directly leaves the defaults of null texts, zero counts and no new
        // lines.
        mTextValue = text;
        mTextHint = hint;
        mAdviceTitle = adviceTitle;
        mAdviceContent = adviceContent;
        mMinWordCount = minWordCount;
        mMaxWordCount = maxWordCount;
        mAllowNewLine = allowNewLine;
        show(title, fm, tag);
    }
}
