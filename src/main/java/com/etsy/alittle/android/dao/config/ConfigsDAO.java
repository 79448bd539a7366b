package com.etsy.alittle.android.dao.config;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.dao.AbstractDAO;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.config.Configs;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.request.api.ApiRequest;
import com.etsy.alittle.android.util.HttpParams;
import com.etsy.alittle.android.util.SharedPreferencesUtil;
import com.fasterxml.jackson.databind.JavaType;

import java.util.Random;

/**
 * Config data access object, responsible for coordinating the retrieval of feature information from the server.
 */
public class ConfigsDAO extends AbstractDAO<Configs> {

    public static final String TAG = ConfigsDAO.class.getSimpleName();
    /**
     * Holds a value from 1 to 99 once the constructor has run, unless a stored value outside that
     * range is read back.
     */
    private int mBucket;

    public ConfigsDAO() {
        super();
        // Run in the constructor so the bucket is known before any get call builds its parameters.
        getOrCreateBucket();
    }

    /**
     * Retrieve feature configs from the server
     *
     * @param callback The callback to return this data on.
     */
    public void get(final DAOCallback<Configs> callback) {
        final HttpParams params = new HttpParams();
        // The bucket is sent only when positive, so a stored 0 or negative value is left off the
        // request.
        if (mBucket > 0) {
            params.add("bucket", mBucket);
        }
        final ApiRequest<Configs> request =
                new ApiRequest<Configs>(
                        Request.Method.GET,
                        "/features/boot",
                        (HttpParams) null,
                        params,
                        new JacksonRequestCallback<Configs>(
                                callback.getSourceFragment(), callback.getRequestPriority()) {
                            @Override
                            public void onResponse(Configs response, int statusCode, VolleyError error) {
                                ConfigsDAO.this.callback(response, error, callback);
                            }

                            @Override
                            public JavaType getReturnType() {
                                return JacksonRequest.getObjectMapper().
                                        getTypeFactory().
                                        constructType(Configs.class);
                            }
                        });

        executeRequest(request);
    }

    /**
     * Get existing or create a new bucket for this device. This is done so that the backend can
     * know the bucket the client is in.
     */
    public void getOrCreateBucket() {
        final SharedPreferencesUtil sharedPrefs = new SharedPreferencesUtil(AppInstance.getContext(), "prefs_config_flag");
        if (sharedPrefs.contains("prefs_config_flag_bucket")) {
            mBucket = sharedPrefs.getInt("prefs_config_flag_bucket", 0);
        } else {
            // nextInt(99) gives 0 to 98; adding 1 makes it 1 to 99, which keeps the value above
            // the zero the get check skips.
            mBucket = new Random(System.currentTimeMillis()).nextInt(99) + 1;
            // Stored so later instances and launches reuse the same bucket instead of drawing a
            // new one each time.
            sharedPrefs.putInt("prefs_config_flag_bucket", mBucket);
        }
    }
}
