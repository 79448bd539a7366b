/*
 * Deletes catalog products and uploads their pictures as multipart POSTs. The public addPicture
 * decides where the image comes from. A remote picture that is neither local nor old is first
 * fetched as a bitmap through ImageService and written to a local Uri by PhotoUtil, while any
 * other picture passes its _big variance url directly. Both routes end in the private addPicture,
 * which builds the multipart request, forwards upload progress to the caller's callback, and hands
 * the decoded CategoriesProduct or the error to the inherited callback helper.
 */
package com.etsy.alittle.android.dao.catalog;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.AbstractDAO;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.product.CategoriesProduct;
import com.etsy.alittle.android.entity.product.ProductStates;
import com.etsy.alittle.android.listener.OnBitmapFinishListener;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.request.api.ApiRequest;
import com.etsy.alittle.android.request.api.MultiPartApiRequest;
import com.etsy.alittle.android.service.ImageService;
import com.etsy.alittle.android.util.HttpParams;
import com.etsy.alittle.android.util.Logger;
import com.etsy.alittle.android.util.PhotoUtil;
import com.etsy.alittle.android.util.StringUtil;
import com.fasterxml.jackson.databind.JavaType;

import java.io.IOException;

public abstract class AbstractCategoriesProductDAO extends AbstractDAO<CategoriesProduct> {
    private static final String TAG = AbstractCategoriesProductDAO.class.getSimpleName();

    /**
     * Deletes a catalog product
     */
    public void deleteCatalogProduct(int listingId,
                                     final DAOCallback<CategoriesProduct> callback) {

        // Sends a DELETE to /seller/catalog/<listingId> with no parameters, and the reply is
        // decoded as a CategoriesProduct.
        ApiRequest apiRequest = new ApiRequest<CategoriesProduct>(
                Request.Method.DELETE,
                "/seller/catalog/" + String.valueOf(listingId),
                (HttpParams) null,
                null,
                new JacksonRequestCallback<CategoriesProduct>(
                        callback.getSourceFragment(),
                        callback.getRequestPriority()) {
                    @Override
                    public void onResponse(final CategoriesProduct product,
                                           int statusCode,
                                           final VolleyError volleyError) {
                        callback(product, volleyError, callback);
                    }

                    @Override
                    public JavaType getReturnType() {
                        return JacksonRequest.getObjectMapper().getTypeFactory()
                                .constructType(CategoriesProduct.class);
                    }
                });

        executeRequest(apiRequest);
    }

    public void addPicture(final Activity activity,
                           final int listingId,
                           final ProductStates.Picture picture,
                           final DAOCallback<CategoriesProduct> callback) {
        // Remote pictures are downloaded first so they can be uploaded as files
        if (picture.getVariances() != null &&
                !picture.isLocal() && !picture.isOld()) {
            try {
                // The download completes asynchronously, so the upload starts only inside
                // onFinish. An IOException thrown while starting the download is only logged.
                ImageService.get(picture.getVariances().get("_big").getUrl(),
                        new OnBitmapFinishListener() {
                    @Override
                    public void onFinish(final Bitmap bitmap) {
                        // If no Uri comes back for the bitmap, a null path is passed on, and the
                        // private addPicture then attaches no picture path.
                        final Uri picturePath = new PhotoUtil(activity).getUriFromBitmap(bitmap);
                        addPicture(picturePath != null ? picturePath.getPath() : null,
                                picture,
                                listingId,
                                callback);
                    }
                });
            } catch (final IOException e) {
                Logger.e(TAG, e.getMessage());
            }
        } else {
            // Local or old pictures skip the download and use their _big url as the path. A
            // picture without variances gives a null path.
            addPicture(picture.getVariances() != null ?
                            picture.getVariances().get("_big").getUrl() : null,
                    picture,
                    listingId,
                    callback);
        }
    }

    /**
     * Adds a picture to a catalog product
     */
    private void addPicture(final String pathToImage,
                            final ProductStates.Picture picture,
                            final int listingId,
                            final DAOCallback<CategoriesProduct> callback) {
        HttpParams httpParams = new HttpParams();
        // httpParams holds the plain form fields, and photoParams holds the image path under a
        // pictures[n] key.
        HttpParams photoParams = new HttpParams();

        // The insertion_method field is set to shift on every call.
        httpParams.add("insertion_method", "shift");
        if(pathToImage != null) {
            // The path is attached only for pictures that are local or not yet old, under
            // pictures[n] where n is the picture's position, so a picture at position 2 becomes
            // pictures[2]. An old remote picture produces a request with no picture entry.
            if (picture.isLocal() || !picture.isOld()) {
                photoParams.add(StringUtil.format("pictures[%d]", picture.getPositionInList()), pathToImage);
            }
        }
        MultiPartApiRequest apiRequest = new MultiPartApiRequest<CategoriesProduct>(
                Request.Method.POST,
                "/seller/catalog/" + String.valueOf(listingId) + "/pictures",
                httpParams,
                photoParams,
                null,
                new MultiPartApiRequest.ProgressListener() {
                    @Override
                    public void transferred(long num, long size) {
                        callback.onProgress(num, size);
                    }
                },

                new JacksonRequestCallback<CategoriesProduct>(
                        callback.getSourceFragment(),
                        callback.getRequestPriority()) {
                    @Override
                    public void onResponse(final CategoriesProduct product,
                                           int statusCode,
                                           final VolleyError volleyError) {

                        callback(product, volleyError, callback);
                    }

                    @Override
                    public JavaType getReturnType() {
                        return JacksonRequest.getObjectMapper().getTypeFactory()
                                .constructType(CategoriesProduct.class);
                    }


                });
        executeRequest(apiRequest);
    }
}
