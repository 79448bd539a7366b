/*
 * Watches a text field and restyles a companion label: the label uses the filled style while the
 * field has text and the empty style otherwise. The field's original hint is shown only when the
 * field is empty. Text that lays out to more than two lines is cut back to end at the second line
 * with an ellipsis.
 */
package com.etsy.alittle.android.listener;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;

public class LabelTextChangedListener implements TextWatcher {

	private TextView mLabel;
	private CharSequence mHint;
	private TextView mText;
	
	public LabelTextChangedListener(TextView labelTextView, TextView textView) {
		mLabel = labelTextView;
		mText = textView;
		// Captured once at construction so the hint can be restored after being blanked.
		mHint = textView.getHint();
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (mLabel != null) {
			mLabel.setTextAppearance(mLabel.getContext(), s != null && s.length() > 0 ? R.style.AppText_Title_CatalogItem : R.style.AppText_Title_CatalogItem_Empty);
		}

		if (mText != null) {
			mText.setHint(s != null && s.length() > 0 ? "" : mHint);
			if (mText.getLineCount() > 2) {
				int charWillFit = 0;
				CharSequence text = mText.getText();
				// getLineEnd(1) is the offset just past the second line. For example, 40 gives
				// charWillFit 37, and the new text is the first 37 characters plus "..." (40
				// characters).
				int lineEndIndex = mText.getLayout().getLineEnd(1);
				String ellipsisText = "...";

				// Truncate to two lines with an ellipsis
				if (lineEndIndex <= text.length()) {
					if (lineEndIndex > ellipsisText.length() + 1) {
						charWillFit = lineEndIndex - ellipsisText.length();
					}
					String newText = null;
					// When the second line ends at offset 4 or less, charWillFit stays 0 and
					// newText equals the current text, so nothing is set.
					if (charWillFit <= 0) {
						if (text.length() > 0) {
							newText = text.toString();
						}
					} else {
						newText = text.subSequence(0, charWillFit) + ellipsisText;
					}
					// Skips setText when the text would not change, since setText fires this
					// watcher again.
					if (!StringUtil.equals(text.toString(), newText)) {
						mText.setText(newText);
					}
				}
			}
		}
	}

}
