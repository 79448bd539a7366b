/*
 * Shows evaluations as rows holding a message, a relative date and a star rating, on top of
 * RecyclerEntityAdapter's list, with a blank Evaluation as the footer or header placeholder. Type
 * 0 rows are inflated here and other types go to the base adapter. Binding first lets the base
 * class set up the footer, then fills in only the entity rows.
 */
package com.etsy.alittle.android.adapter;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.etsy.alittle.android.entity.evaluation.Evaluation;
import com.etsy.alittle.android.ui.view.FormattedDateTextView;
import com.etsy.alittle.android.util.RatingBarUtil;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.InjectView;

public class RecyclerEvaluationAdapter extends RecyclerEntityAdapter<Evaluation> {

    private final static String TAG = RecyclerEvaluationAdapter.class.getSimpleName();

    /**
     * Holds the message, date and rating views of one item_evaluation row.
     */
    private static final class HolderEvaluation extends RecyclerBaseViewHolder {

        @InjectView(R.id.evaluation_message)
        public TextView message;

        @InjectView(R.id.evaluation_date)
        public FormattedDateTextView date;

        @InjectView(R.id.evaluation_rating_bar)
        public RatingBar ratingBar;

        public HolderEvaluation(View v) {
            super(v);
        }
    }

    public RecyclerEvaluationAdapter(Activity activity, Fragment fragment) {
        super(activity, fragment);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;

        // Type 0 is an entity row; the footer and header types come from the base adapter.
        if (viewType == 0) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_evaluation, parent, false);

            vh = new HolderEvaluation(itemView);
        }
        else
            vh = super.onCreateViewHolder(parent, viewType);

        return vh;
    }

    @Override
    public void addMarker() {
        // A fresh Evaluation becomes the footer placeholder; the base class gives it id -1.
        addMarker(new Evaluation());
    }

    @Override
    public void addHeaderView(View view) {
        super.addHeaderView(new Evaluation(), view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        super.onBindViewHolder(viewHolder, position);

        // Header and footer rows carry no evaluation data, so binding stops after the base class's
        // work.
        if (viewHolder instanceof RecyclerEntityAdapter.Header) {
            return;
        }

        if (viewHolder instanceof RecyclerEntityAdapter.Footer) {
            return;
        }

        // position indexes items directly, header included. The stars below use the grade when it
        // is present, with intValue dropping any fraction; otherwise status "Positif" gives 5,
        // "Negatif" gives 0 and any other status gives 3.
        final Evaluation evaluation = items.get(position);
        final HolderEvaluation holder = (HolderEvaluation) viewHolder;

        // star colors
        RatingBarUtil.setRatingBarColors(mActivity, holder.ratingBar);

        // setear las estrellas
        if (evaluation.getGrade() != null)
            holder.ratingBar.setRating(evaluation.getGrade().intValue());
        else if (evaluation.getStatus().equals("Positif"))
            holder.ratingBar.setRating(5);
        else if (evaluation.getStatus().equals("Negatif"))
            holder.ratingBar.setRating(0);
        else
            holder.ratingBar.setRating(3);

        // The date is shown as time elapsed since it, in the TIME_AGO format.
        holder.date.setText(evaluation.getDate().getDate(), FormattedDateTextView.Format.TIME_AGO);
        holder.message.setText(evaluation.getMessage());
    }
}
