/*
 * Backs a drag-sortable grid of product picture slots, where each Picture either holds a "_big"
 * variance (a photo from a local file or a remote URL) or has no variances (an empty slot).
 * Binding shows a placeholder for empty slots and the image otherwise. Tapping a placeholder opens
 * the add dialog and tapping an image opens the edit dialog; both first record the slot in
 * currPosition. updateFirstEmptyPicture and removePicture then change the item at currPosition and
 * call reorderPictures, which keeps photos ahead of empty slots. A long press starts a drag, and
 * move swaps only onto slots that hold a photo.
 */
package com.etsy.alittle.android.adapter;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.PointF;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.etsy.alittle.android.entity.product.ProductStates;
import com.etsy.alittle.android.entity.product.ProductStates.Picture;
import com.etsy.alittle.android.fragment.catalog.CatalogPhotoFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.listener.OnFinishListener;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.service.ImageService;
import com.etsy.alittle.android.ui.view.DynamicHeightImageView;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.Logger;
import com.etsy.alittle.android.util.PhotoUtil;
import com.etsy.alittlemarket.android.R;
import com.makeramen.dragsortadapter.DragSortAdapter;
import com.makeramen.dragsortadapter.DragSortShadowBuilder;
import com.makeramen.dragsortadapter.NoForegroundShadowBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import roboguice.RoboGuice;

public class RecyclerPictureAdapter extends DragSortAdapter {

  private static final String TAG = RecyclerPictureAdapter.class.getSimpleName();

  /**
   * Both dialogs are built once in the constructor; the add dialog's buttons depend on whether the
   * device has a camera.
   */
  private MaterialDialog pictureAddDialog;
  private MaterialDialog pictureEditDialog;

  /* Variables */
  private Activity mActivity;
  private List<ProductStates.Picture> items;
  private PhotoUtil photoUtil;

  /**
   * Slot chosen by the last tap, read later by the edit dialog, updateFirstEmptyPicture and
   * removePicture; currPosition stays -1 until a slot is tapped.
   */
  private ImageView currPicture;
  private String currOriginalImageUrl;
  private int currPosition = -1;

  /**
   * First empty slot seen while binding, or -1 and null when none is tracked; a placeholder tap
   * copies these into currPosition and currPicture.
   */
  private ImageView currEmptyPicture;
  private int currEmptyPosition = -1;

  public List<ProductStates.Picture> getItems() {
    return items;
  }

  public PhotoUtil getPhotoUtil() {
    return photoUtil;
  }

  public RecyclerPictureAdapter(CatalogPhotoFragment catalogPhotoFragment, RecyclerView mRecyclerView) {
    super(mRecyclerView);
    mActivity = catalogPhotoFragment.getActivity();
    items = new ArrayList<>();
    photoUtil = new PhotoUtil(mActivity);

    // With a camera, the add dialog offers camera, gallery and cancel; without one it offers only
    // gallery and cancel, and that gallery choice sends no analytics event.
    if (mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
      /* Dialog to add a new picture (from camera or SD card) */
      pictureAddDialog = new MaterialDialog.Builder(mActivity)
          .content(mActivity.getResources().getString(R.string.all_picture_dialog_content))
          .neutralText(mActivity.getResources().getString(R.string.all_cancel))
          .negativeText(mActivity.getResources().getString(R.string.all_find_picture))
          .positiveText(mActivity.getResources().getString(R.string.all_take_picture))
          .onNeutral(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
              dialog.dismiss();
            }
          })
          .onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
              photoUtil.dispatchMediaStoreIntent();
              AnalyticsService.sendEvent(AnalyticsService.Category.CATALOG, "choose_picture_from_gallery", AnalyticsService.Gesture.TAP);
              dialog.dismiss();
            }
          })
          .onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
              photoUtil.dispatchTakePictureIntent();
              AnalyticsService.sendEvent(AnalyticsService.Category.CATALOG, "choose_picture_from_camera", AnalyticsService.Gesture.TAP);
              dialog.dismiss();
            }
          })
          .build();

    } else {

      /* Dialog to add a new picture, BUT only from SD card */
      pictureAddDialog = new MaterialDialog.Builder(mActivity)
          .content(mActivity.getResources().getString(R.string.all_picture_dialog_content))
          .negativeText(mActivity.getResources().getString(R.string.all_cancel))
          .positiveText(mActivity.getResources().getString(R.string.all_find_picture))
          .onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
              photoUtil.dispatchMediaStoreIntent();
              dialog.dismiss();
            }
          })
          .build();
    }

    /* Dialog to edit a picture (remove or edit picture) */
    pictureEditDialog = new MaterialDialog.Builder(mActivity)
        .content(mActivity.getResources().getString(R.string.all_picture_edit_dialog_content))
        .neutralText(mActivity.getResources().getString(R.string.all_cancel))
        .negativeText(mActivity.getResources().getString(R.string.all_delete_picture))
        .positiveText(mActivity.getResources().getString(R.string.all_edit_picture))
        .onNeutral(new MaterialDialog.SingleButtonCallback() {
          @Override
          public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
            dialog.dismiss();
          }
        })
        .onNegative(new MaterialDialog.SingleButtonCallback() {
          @Override
          public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
            removePicture();
            AnalyticsService.sendEvent(AnalyticsService.Category.CATALOG, "remove_picture", AnalyticsService.Gesture.TAP);
            dialog.dismiss();
          }
        })
        .onPositive(new MaterialDialog.SingleButtonCallback() {
          @Override
          public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
            // For an empty slot only the analytics event is sent. A local photo is edited from its
            // file path. A remote one is edited from the URL captured at tap time, or from the
            // drawable already shown in the view if no URL was captured.
            if (items.get(currPosition).getVariances() != null) {
              if (items.get(currPosition).isLocal()) {
                photoUtil.performEdit(mActivity, items.get(currPosition).getVariances().get("_big").getUrl());
              } else {
                if (currOriginalImageUrl != null) {
                  photoUtil.performEdit(mActivity, currOriginalImageUrl);
                } else {
                  photoUtil.editDrawableFromImageView(currPicture, mActivity);
                }
              }
            }
            AnalyticsService.sendEvent(AnalyticsService.Category.CATALOG, "modify_picture", AnalyticsService.Gesture.TAP);
            materialDialog.dismiss();
          }
        })
        .build();

    // Injection runs after the dialogs exist, and uses the variant that skips view injection.
    RoboGuice.getInjector(mActivity).injectMembersWithoutViews(this);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    HolderPhoto result = null;
    // View type 1 is the first slot (see getItemViewType) and gets its own layout; both types
    // share HolderPhoto.
    if (viewType == 1) {
      View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_first_photo, parent, false);
      result = new HolderPhoto(this, v);

    } else {
      View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_photo, parent, false);
      result = new HolderPhoto(this, v);
    }

    return result;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
    final Picture model = items.get(position);

    HolderPhoto holderPhoto = (HolderPhoto) holder;

    // A null or an empty variance map both count as an empty slot here.
    boolean isPhotoExist = model.getVariances() != null && !model.getVariances().isEmpty();

    // The item being dragged is hidden so only its drag shadow shows; every other item is made
    // visible again, since holders are recycled.
    holderPhoto.itemView.setVisibility(getDraggingId() == getItemId(position) ? View.INVISIBLE : View.VISIBLE);
    holder.itemView.postInvalidate();

    if (isPhotoExist) {
      holderPhoto.vgPlaceholder.setVisibility(View.INVISIBLE);
      // Once the tracked empty slot is rebound with a photo, tracking is cleared so that the next
      // empty slot bound takes its place.
      if (currEmptyPosition == position) {
        currEmptyPosition = -1;
        currEmptyPicture = null;
      }

      String url = model.getVariances().get("_big").getUrl();
      if (model.isLocal()) {
        ImageService.loadFit(new File(url), holderPhoto.ivImage);
      } else {
        ImageService.loadFit(url, holderPhoto.ivImage);
      }

    } else {
      holderPhoto.vgPlaceholder.setVisibility(View.VISIBLE);
      // Only the first empty slot bound is tracked; since reorderPictures keeps empties after
      // photos, this is normally the first empty slot in the list.
      if (currEmptyPosition == -1) {
        currEmptyPosition = position;
        currEmptyPicture = holderPhoto.ivImage;
      }
      CompatUtil.setOnClickListener(holderPhoto.vgPlaceholder, new TrackingOnClickListener() {
        @Override
        public void onViewClick(View v) {
          // Any placeholder tap targets the tracked empty slot, which is not necessarily the
          // tapped one.
          currPicture = currEmptyPicture;
          currPosition = currEmptyPosition;
          pictureAddDialog.show();
        }
      });

    }

    CompatUtil.setOnClickListener(holderPhoto.ivImage, new TrackingOnClickListener() {
      @Override
      public void onViewClick(View v) {
        currPicture = holderPhoto.ivImage;
        currPosition = position;
        // Captured so that the edit dialog can open the remote original.
        currOriginalImageUrl = model.getVariances().get("_big").getUrl();
        pictureEditDialog.show();
      }
    });

    // resize image placeholder
    final float ratio = holder.getItemViewType() == 1 ? .5f : 1f;
    holderPhoto.ivImage.setHeightRatio(ratio);
    CompatUtil.addOnGlobalLayoutListener(holderPhoto.ivImage, new OnFinishListener() {
      @Override
      public void onFinish() {
        holderPhoto.vgPlaceholder.getLayoutParams().height = Math.round(holderPhoto.vgPlaceholder.getMeasuredWidth() * ratio);
        holderPhoto.vgPlaceholder.requestLayout();
      }
    });

    holderPhoto.ivImage.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {

        PointF lastTouchPoint = getLastTouchPoint();

        // Converts the last touch point into the item's own coordinates, e.g. a touch at x 420 on
        // an item at x 300 gives 120.
        int x = (int) (lastTouchPoint.x - holder.itemView.getX());
        int y = (int) (lastTouchPoint.y - holder.itemView.getY());

        View.DragShadowBuilder shadowBuilder = new DragSortShadowBuilder(holder.itemView, new Point(x, y));

        Point outShadowSize = new Point();
        Point outShadowTouchPoint = new Point();

        // Metrics are measured up front so that a negative size or touch point is logged instead
        // of starting a drag; the long click is consumed either way.
        shadowBuilder.onProvideShadowMetrics(outShadowSize, outShadowTouchPoint);
        if (outShadowSize.x < 0 || outShadowSize.y < 0 || outShadowTouchPoint.x < 0 || outShadowTouchPoint.y < 0) {
          Logger.e(TAG, "Drag shadow dimensions must not be negative");
        } else {
          holderPhoto.startDrag();
        }

        return true;
      }
    });

    // update position text
    holderPhoto.tvPosition.setText(String.valueOf(getPositionForId(model.getId()) + 1));
  }

  @Override
  public long getItemId(int position) {
    return items.get(position).getId();
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  @Override
  public int getItemViewType(int position) {
    // Position 0 is type 1 and all others are type 2; the layout in onCreateViewHolder and the
    // height ratio in binding depend on this.
    return position == 0 ? 1 : 2;
  }

  @Override
  public int getPositionForId(long id) {
    // Linear search that returns -1 when no item matches; the id argument is cast to int before
    // comparing.
    int pos = -1;
    for (int i = 0; i < getItemCount(); i++) {
      if (items.get(i).getId() == (int) id) {
        pos = i;
        break;
      }
    }
    return pos;
  }

  @Override
  public boolean move(final int fp, final int tp) {
    // Drag callback: swaps fp and tp only when the target slot holds a photo, so photos can't be
    // dropped onto empty slots. It returns whether the swap happened and rebinds the whole list.
    boolean result = false;
    if (items.get(tp).getVariances() != null && !items.get(tp).getVariances().isEmpty()) {
      Collections.swap(items, fp, tp);
      AnalyticsService.sendEvent(AnalyticsService.Category.CATALOG, "move_picture", AnalyticsService.Gesture.DRAG);
      notifyDataSetChanged();
      result = true;
    }
    return result;
  }

  public boolean updateFirstEmptyPicture(String path) {
    // Fills the slot at currPosition, which a placeholder tap sets, with a local file path as its
    // "_big" variance, then moves it ahead of the remaining empties. If checkImageSize rejects the
    // path, an error dialog shows and the list is rebound unchanged; returns whether the slot was
    // filled.
    boolean isUpdated = false;
    if (photoUtil.checkImageSize(path)) {
      HashMap<String, Picture.Info> variances = new HashMap<String, Picture.Info>();

      Picture.Info vInfo = new Picture.Info();
      vInfo.setUrl(path);

      variances.put("_big", vInfo);
      items.get(currPosition)
           .setLocal(true);
      items.get(currPosition)
           .setVariances(variances);

      reorderPictures();

      isUpdated = true;
    } else {
      photoUtil.showPictureErrorDialog();
      notifyDataSetChanged();
    }
    return isUpdated;
  }

  private void removePicture() {
    // Emptying the slot and then reordering moves it behind all photos, e.g. removing B from [A,
    // B, C] gives [A, C, empty].
    items.get(currPosition).setVariances(null);
    reorderPictures();
  }

  private void reorderPictures() {
    // Stable partition: items with non-null variances keep their relative order ahead of those
    // with null variances, e.g. [A, empty, B] becomes [A, B, empty]. Only null counts as empty
    // here.
    List<Picture> pictures = new ArrayList<Picture>();
    List<Picture> empties = new ArrayList<Picture>();

    for (Picture p : items) {
      if (p.getVariances() != null) {
        pictures.add(p);
      } else {
        empties.add(p);
      }
    }
    pictures.addAll(empties);
    // The same list object is refilled rather than replaced, so the reference returned by getItems
    // stays current.
    items.clear();
    items.addAll(pictures);

    notifyDataSetChanged();
  }

  /**
   * Looks up the image, position label and placeholder views from either layout, and supplies a
   * NoForegroundShadowBuilder as its drag shadow.
   */
  public static final class HolderPhoto extends DragSortAdapter.ViewHolder {
    public DynamicHeightImageView ivImage;
    public TextView tvPosition;
    public View vgPlaceholder;

    public HolderPhoto(DragSortAdapter adapter, View view) {
      super(adapter, view);
      ivImage = (DynamicHeightImageView) view.findViewById(R.id.photo_image);
      tvPosition = (TextView) view.findViewById(R.id.photo_position);
      vgPlaceholder = view.findViewById(R.id.photo_placeholder);
    }

    @Override
    public View.DragShadowBuilder getShadowBuilder(View itemView, Point touchPoint) {
      return new NoForegroundShadowBuilder(itemView, touchPoint);
    }
  }
}
