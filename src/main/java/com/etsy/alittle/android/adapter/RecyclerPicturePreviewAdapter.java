/*
 * Shows a preview strip of product pictures on top of RecyclerEntityAdapter, which creates holders
 * for view types other than 0. Picture rows use view type 0. Pictures with null variances span the
 * full display width, and pictures with a "_big" variance get a fixed minimum width and load it
 * center-cropped from a local file or a URL. Tapping any picture row asks the hosting
 * CatalogProductActivity to open the photo screen.
 */
package com.etsy.alittle.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.etsy.alittle.android.activity.CatalogProductActivity;
import com.etsy.alittle.android.entity.product.ProductStates.Picture;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.service.ImageService;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittlemarket.android.R;

import java.io.File;

import roboguice.inject.InjectView;

public class RecyclerPicturePreviewAdapter extends RecyclerEntityAdapter<Picture> {

  private static final String TAG = RecyclerPicturePreviewAdapter.class.getSimpleName();

  private CatalogProductActivity mCatalogProductActivity;

  /**
   * The fragment must be hosted by a CatalogProductActivity, or the cast fails.
   */
  public RecyclerPicturePreviewAdapter(Fragment fragment) {
    super(fragment.getActivity(), fragment);
    mCatalogProductActivity = (CatalogProductActivity) fragment.getActivity();
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    RecyclerView.ViewHolder result = null;
    if (viewType == 0) {
      View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_photo_preview, parent, false);
      result = new HolderPhoto(v);
    } else {
      result = super.onCreateViewHolder(parent, viewType);
    }

    return result;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
    // The superclass binds first; header and footer holders are then left alone, and every other
    // holder is cast to HolderPhoto.
    super.onBindViewHolder(holder, position);

    if (!(holder instanceof Footer) && !(holder instanceof Header)) {
      final Picture model = items.get(position);

      HolderPhoto holderPhoto = (HolderPhoto) holder;
      // Width depends only on whether variances is null, e.g. an empty slot spans the whole
      // display width; the placeholder below instead treats an empty map as empty too.
      if (model.getVariances() == null) {
        DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager()
                 .getDefaultDisplay()
                 .getMetrics(metrics);
        holderPhoto.itemView.getLayoutParams().width = metrics.widthPixels;
      } else {
        holderPhoto.itemView.getLayoutParams().width = mActivity.getResources()
                                                                .getDimensionPixelSize(R.dimen.catalog_picture_min_width);
      }

      boolean isPhotoExist = model.getVariances() != null && !model.getVariances().isEmpty();
      if (isPhotoExist) {
        holderPhoto.vgPlaceholder.setVisibility(View.GONE);
        if (model.isLocal()) {
          ImageService.loadCenterCrop(new File(model.getVariances()
                                                    .get("_big")
                                                    .getUrl()), holderPhoto.ivImage);
        } else {
          ImageService.loadCenterCrop(model.getVariances()
                                           .get("_big")
                                           .getUrl(), holderPhoto.ivImage);
        }

      } else {
        holderPhoto.vgPlaceholder.setVisibility(View.VISIBLE);
      }

      CompatUtil.setOnClickListener(holderPhoto.vLayout, new TrackingOnClickListener() {
        @Override
        public void onViewClick(View v) {
          mCatalogProductActivity.startPhotoActivity();
        }
      });

      // update position text
      holderPhoto.tvPosition.setText(String.valueOf(position + 1));
    }
  }

  @Override
  public void addMarker() {
    addMarker(new Picture());
  }

  @Override
  public void addHeaderView(View view) {
    addHeaderView(new Picture(), view);
  }

  public static final class HolderPhoto extends RecyclerBaseViewHolder {
    @InjectView(R.id.photo_preview_image) public ImageView ivImage;
    @InjectView(R.id.photo_preview_position) public TextView tvPosition;
    @InjectView(R.id.photo_preview_layout) public View vLayout;
    @InjectView(R.id.photo_preview_placeholder) public ViewGroup vgPlaceholder;

    public HolderPhoto(View view) {
      super(view);
    }
  }
}
