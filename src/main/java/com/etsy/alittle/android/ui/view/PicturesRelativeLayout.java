/*
 * Inflates a layout that holds four alternative frames, for one, two, three and four pictures, and
 * binds their views to public fields. setProductsImages hides every frame, then shows the one that
 * matches the list size and loads each product's picture through ProductPictureUtil. Most slots
 * are loaded square, and a few are loaded as rectangles. The views are bound in the constructor,
 * so setProductsImages can be called at any time after construction, including again on a reused
 * view.
 */
package com.etsy.alittle.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.etsy.alittle.android.entity.product.Product;
import com.etsy.alittle.android.util.ProductPictureUtil;
import com.etsy.alittlemarket.android.R;

import java.util.List;

/**
 * The layout used for product images, showing one to four pictures depending on how many products
 * are given.
 */
public class PicturesRelativeLayout extends RelativeLayout {

    private static final String TAG = PicturesRelativeLayout.class.getSimpleName();

    /**
     * Bound in initializeLayout by id. Each cast must match the view type declared in the inflated
     * layout, or binding throws a ClassCastException.
     */
    public FrameLayout mOnePictureFrame;
    public DynamicHeightImageView mOnePicture1;
    public LinearLayout mTwoPictureFrame;
    public DynamicHeightImageView mTwoPictures1;
    public ImageView mTwoPictures2;
    public LinearLayout mThreePictureFrame;
    public ImageView mThreePictures1;
    public DynamicHeightImageView mThreePictures2;
    public DynamicHeightImageView mThreePictures3;
    public RelativeLayout mFourPictureFrame;
    public ImageView mFourPictures2;
    public ImageView mFourPictures4;
    public DynamicHeightImageView mFourPictures1;
    public DynamicHeightImageView mFourPictures3;

    public PicturesRelativeLayout(Context context) {
        super(context);
        initializeLayout();
    }

    public PicturesRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeLayout();
    }

    public PicturesRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeLayout();
    }

    /**
     * Inflates with attachToRoot set to true, so the frames become children of this view and the
     * findViewById lookups below search this view's own hierarchy.
     */
    private void initializeLayout() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.relative_layout_pictures,
                this, true);

        mOnePictureFrame = (FrameLayout) findViewById(R.id.one_picture_frame);
        mOnePicture1 = (DynamicHeightImageView) findViewById(R.id.one_picture_picture);

        mTwoPictureFrame = (LinearLayout) findViewById(R.id.two_pictures_frame);
        mTwoPictures1 = (DynamicHeightImageView) findViewById(R.id.two_pictures_picture_1);
        mTwoPictures2 = (ImageView) findViewById(R.id.two_pictures_picture_2);

        mThreePictureFrame = (LinearLayout) findViewById(R.id.three_pictures_frame);
        mThreePictures1 = (ImageView) findViewById(R.id.three_pictures_picture_1);
        mThreePictures2 = (DynamicHeightImageView) findViewById(R.id.three_pictures_picture_2);
        mThreePictures3 = (DynamicHeightImageView) findViewById(R.id.three_pictures_picture_3);

        mFourPictureFrame = (RelativeLayout) findViewById(R.id.four_pictures_frame);
        mFourPictures1 = (DynamicHeightImageView) findViewById(R.id.four_pictures_picture_1);
        mFourPictures2 = (ImageView) findViewById(R.id.four_pictures_picture_2);
        mFourPictures3 = (DynamicHeightImageView) findViewById(R.id.four_pictures_picture_3);
        mFourPictures4 = (ImageView) findViewById(R.id.four_pictures_picture_4);
    }

    /**
     * A null list is treated like an empty one, so it falls into the zero case and no element is
     * read from it.
     */
    public void setProductsImages(List<Product> products) {
        int numberOfPictures = products != null ? products.size() : 0;

        // Hides every frame before showing one, so a frame left visible by an earlier call, for
        // example 4 products followed by 2, does not stay on screen. INVISIBLE keeps the hidden
        // frames in the layout.
        mOnePictureFrame.setVisibility(INVISIBLE);
        mTwoPictureFrame.setVisibility(INVISIBLE);
        mThreePictureFrame.setVisibility(INVISIBLE);
        mFourPictureFrame.setVisibility(INVISIBLE);

        switch (numberOfPictures) {
            case 0:
                // With no products, the single frame is shown and a null product is passed to the
                // loader, which decides what the empty slot shows.
                mOnePictureFrame.setVisibility(VISIBLE);
                setProductImage(null, mOnePicture1);
                break;
            case 1:
                Product imageUrl1AndId1 = products.get(0);

                mOnePictureFrame.setVisibility(VISIBLE);

                setProductImage(imageUrl1AndId1, mOnePicture1);
                break;
            case 2:
                Product imageUrl1AndId2 = products.get(0);
                Product imageUrl2AndId2 = products.get(1);

                mTwoPictureFrame.setVisibility(VISIBLE);

                // Both pictures in the two-picture frame are loaded as rectangles rather than
                // squares.
                ProductPictureUtil.loadRectangle(imageUrl1AndId2, mTwoPictures1);
                ProductPictureUtil.loadRectangle(imageUrl2AndId2, mTwoPictures2);
                break;
            case 3:
                Product imageUrl1AndId3 = products.get(0);
                Product imageUrl2AndId3 = products.get(1);
                Product imageUrl3AndId3 = products.get(2);

                mThreePictureFrame.setVisibility(VISIBLE);

                // The first picture is loaded as a rectangle and the other two as squares.
                ProductPictureUtil.loadRectangle(imageUrl1AndId3, mThreePictures1);
                setProductImage(imageUrl2AndId3, mThreePictures2);
                setProductImage(imageUrl3AndId3, mThreePictures3);
                break;
            // Handles four or more products. Only indices 0 to 3 are read, so with 7 products the
            // last three are not shown.
            default:
                Product imageUrl1AndId4 = products.get(0);
                Product imageUrl2AndId4 = products.get(1);
                Product imageUrl3AndId4 = products.get(2);
                Product imageUrl4AndId4 = products.get(3);

                mFourPictureFrame.setVisibility(VISIBLE);

                setProductImage(imageUrl1AndId4, mFourPictures1);
                setProductImage(imageUrl2AndId4, mFourPictures2);
                setProductImage(imageUrl3AndId4, mFourPictures3);
                setProductImage(imageUrl4AndId4, mFourPictures4);
                break;
        }
    }

    /**
     * Loads any ImageView as a square, despite the parameter name. It is also used for plain
     * ImageView slots in the four-picture frame.
     */
    private void setProductImage(Product product, ImageView dynamicHeightImageView) {
        ProductPictureUtil.loadSquare(product, dynamicHeightImageView);
    }
}
