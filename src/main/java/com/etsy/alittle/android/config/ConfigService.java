/*
 * Builds one merged tree of feature flags and settings and answers lookups against it. Layers are
 * applied with putAll in rising priority: the bundled asset files (common, app, build-typed), then
 * the server response cached in shared preferences, then locally saved debug overrides. Because
 * putAll replaces whole top-level entries, a later layer swaps out a key's entire subtree rather
 * than merging into it. init runs preLoad at once and then fetches fresh server configs, which on
 * success are cached and layered again. Lookups walk a key path through nested config lists, and
 * isFeatureEnabled lets Apptimize switch a flag on but never off.
 */
package com.etsy.alittle.android.config;

import android.support.v4.app.Fragment;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.dao.config.ConfigsDAO;
import com.etsy.alittle.android.entity.config.Config;
import com.etsy.alittle.android.entity.config.Configs;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.listener.OnFinishListener;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.service.ApptimizeService;
import com.etsy.alittle.android.util.Logger;
import com.etsy.alittle.android.util.SharedPreferencesUtil;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.InputStream;
import java.util.LinkedHashMap;

public class ConfigService {

    private static final String TAG = ConfigService.class.getSimpleName();

    /**
     * Created eagerly when the class loads; every static method reads and writes this one
     * instance's state.
     */
    private static final ConfigService INSTANCE = new ConfigService();

    private ConfigsDAO mConfigDAO;

    /**
     * The merged map that all lookups read. resetConfigs replaces it with a new object, so a
     * caller still holding an earlier result of getConfigs keeps the old tree.
     */
    private Configs mConfigs;

    /**
     * Assigned only in preLoad, so saving or reading cached configs before preLoad has run fails
     * on a null field.
     */
    private SharedPreferencesUtil mSharedPrefs;
    private ConfigService() {
        mConfigDAO = new ConfigsDAO();
    }

    public static void init(OnFinishListener callback) {
        preLoad();
        load(callback);
    }

    public static void preLoad() {
        // The asset layers are rebuilt before the preferences object exists, since loadConfigFlags
        // needs only the application context.
        resetConfigs();
        INSTANCE.mSharedPrefs = new SharedPreferencesUtil(AppInstance.getContext(), "prefs_config_flag");
        // Cached server values go in before debug values so that debug overrides win.
        INSTANCE.mConfigs.getConfigMap().putAll(ConfigService.getServerConfigs().getConfigMap());
        INSTANCE.mConfigs.getConfigMap().putAll(ConfigService.getDebugConfigs().getConfigMap());
    }

    public static void resetConfigs() {
        // Order matters because each later file replaces top-level keys from the earlier ones: a
        // key present in both the common and the build-typed file ends up with the build-typed
        // value.
        INSTANCE.mConfigs = loadConfigFlags("common_config_flags.json");
        INSTANCE.mConfigs.getConfigMap().putAll(loadConfigFlags("app_config_flags.json").getConfigMap());
        INSTANCE.mConfigs.getConfigMap().putAll(loadConfigFlags("build_typed_config_flags.json").getConfigMap());
    }

    private static Configs loadConfigFlags(String name) {
        Configs configs = null;
        try {
            InputStream ips = AppInstance.getContext().getAssets().open(name);
            configs = JacksonRequest.getObjectMapper().readValue(ips, Configs.class);
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage());
            configs = new Configs();
            configs.setConfigMap(new LinkedHashMap<>());
        }
        return configs;
    }

    /**
     * Runs asynchronously, and the callback fires on success, on API error and on request failure
     * alike. On either error the configs stay as preLoad left them.
     */
    private static void load(OnFinishListener callback) {
        INSTANCE.mConfigDAO.get(new DAOCallback<Configs>() {
            @Override
            public Fragment getSourceFragment() {
                // With no fragment, AbstractDAO never skips dispatch for a detached screen.
                return null;
            }

            @Override
            public void onResponse(Configs response) {
                if(response != null && response.getConfigMap() != null) {
                    INSTANCE.mConfigs.getConfigMap().putAll(response.getConfigMap());
                    ConfigService.saveServerConfigs(response);

                    // Rebuilding from the assets drops the older cached server layer, so keys the
                    // server no longer returns fall back to their asset values before the fresh
                    // response goes on top.
                    ConfigService.resetConfigs();
                    INSTANCE.mConfigs.getConfigMap().putAll(response.getConfigMap());
                }

                // Runs even when the response was null, keeping debug overrides above every other
                // layer.
                INSTANCE.mConfigs.getConfigMap().putAll(ConfigService.getDebugConfigs().getConfigMap());

                if (callback != null) {
                    callback.onFinish();
                }
            }

            @Override
            public void onAPIError(ApiException<Configs> error) {
                if (callback != null) {
                    callback.onFinish();
                }
            }

            @Override
            public void onRequestError(VolleyError error) {
                if (callback != null) {
                    callback.onFinish();
                }
            }
        });
    }

    /**
     * Never returns null: a missing path yields an empty Config, so callers can call methods on
     * the result, but a lookup miss then looks the same as an unset value.
     */
    public static Config getConfigByKeys(String...keys) {
        Config configByKeys = getConfigByKeys(INSTANCE.mConfigs, 0, keys);
        return (configByKeys == null) ? new Config() : configByKeys;
    }

    /**
     * Keys ("checkout", "newFlow") give the Apptimize flag name "checkout.newFlow". Precedence
     * runs from an Apptimize "on", to the config's own boolean, to its nested "enabled" boolean,
     * and finally to false.
     */
    public static boolean isFeatureEnabled(String... keys) {
        Config config = getConfigByKeys(keys);

        StringBuilder featureName = new StringBuilder();
        for (int i = 0; i < keys.length; i++) {
            if (i != 0) {
                featureName.append(".");
            }
            featureName.append(keys[i]);
        }

        // A flag named exactly "Apptimize" is never sent to ApptimizeService.
        if (featureName.length() != 0 && !featureName.toString().equals("Apptimize")) {
            boolean apptimizeValue = ApptimizeService.isFeatureFlagOn(featureName.toString());
            if (apptimizeValue) {
                // only return if it's yes; a "no" from apptimize does not
                // override the config value below
                return true;
            }
        }

        Boolean isEnabled = config.getBooleanValue();
        if (isEnabled == null) {
            // fall back to the nested "enabled" config value
            isEnabled = config.getConfigByKey("enabled").getBooleanValue();
        }

        return (isEnabled != null) ? isEnabled.booleanValue() : false;
    }

    /**
     * Recursive descent. keys[keyIndex] must be a top-level key of configs; when more keys remain,
     * each Configs in the found entry's list is searched in order for the rest of the path, and
     * the first hit wins. For keys ("a", "b"), if a's list holds two Configs and only the second
     * contains "b", that second entry's "b" is returned. At least one key is required, since
     * keys[0] is read unconditionally.
     */
    private static Config getConfigByKeys(Configs configs, int keyIndex, String...keys) {
        if (configs.getConfigMap() != null && configs.getConfigMap().containsKey(keys[keyIndex])) {
            Config foundConfig = configs.getConfigMap().get(keys[keyIndex]);
            if (keyIndex + 1 == keys.length) {
                return foundConfig;
            } else if (foundConfig.getConfigsList() != null) {
                for (Configs subConfigs : foundConfig.getConfigsList()) {
                    foundConfig = getConfigByKeys(subConfigs, keyIndex + 1, keys);
                    if (foundConfig != null) {
                        return foundConfig;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Writes into the live Config found at the path. When the path is missing, getConfigByKeys
     * returns a fresh Config that is not in the map, so the change goes nowhere. Only one value
     * group is copied, chosen in the order text, boolean, list, and the change stays in memory
     * until saveDebugConfigs runs.
     */
    public static void setConfigByKeys(Config config, String[] keys) {
        Config currConfig = getConfigByKeys(keys);
        if (config.hasTextValue()) {
            currConfig.setFloatValue(config.getFloatValue());
            currConfig.setIntValue(config.getIntValue());
            currConfig.setStringValue(config.getStringValue());
        } else if (config.getBooleanValue() != null) {
            currConfig.setBooleanValue(config.getBooleanValue());
        } else if (config.hasListValue()) {
            currConfig.setFloatList(config.getFloatList());
            currConfig.setIntList(config.getIntList());
            currConfig.setStringList(config.getStringList());
            currConfig.setBooleanList(config.getBooleanList());
        }
    }

    private static void saveServerConfigs(Configs configs) {
        try {
            INSTANCE.mSharedPrefs.putString("prefs_config_flag_server_configs",
                    JacksonRequest.getObjectMapper().writeValueAsString(configs));
        } catch (JsonProcessingException e) {
            Logger.e(TAG, e.getMessage());
        }

    }

    /**
     * Stores the whole merged tree, asset and server layers included, so on the next preLoad it
     * overlays every key at debug priority.
     */
    public static void saveDebugConfigs() {
        try {
            INSTANCE.mSharedPrefs.putString("prefs_config_flag_configs",
                    JacksonRequest.getObjectMapper().writeValueAsString(INSTANCE.mConfigs));
        } catch (JsonProcessingException e) {
            Logger.e(TAG, e.getMessage());
        }
    }

    public static void clearDebugConfigs(OnFinishListener callback) {
        // Replaces the saved debug tree, then rebuilds everything through init, including a new
        // server fetch.
        INSTANCE.mSharedPrefs.putString("prefs_config_flag_configs", null);
        init(callback);
    }

    /**
     * A missing or unparsable cached string falls back to an empty ordered map instead of null.
     */
    private static Configs getServerConfigs() {
        Configs configs = null;
        try {
            String configsString = INSTANCE.mSharedPrefs.getString("prefs_config_flag_server_configs", null);
            if (configsString != null) {
                configs = JacksonRequest.getObjectMapper().readValue(configsString, Configs.class);
                return configs;
            }
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage());
        }

        if (configs == null) {
            configs = new Configs();
            configs.setConfigMap(new LinkedHashMap<>());
        }
        return configs;
    }

    private static Configs getDebugConfigs() {
        Configs configs = null;
        try {
            String configsString = INSTANCE.mSharedPrefs.getString("prefs_config_flag_configs", null);
            if (configsString != null) {
                configs = JacksonRequest.getObjectMapper().readValue(configsString, Configs.class);
                return configs;
            }
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage());
        }

        if (configs == null) {
            configs = new Configs();
            configs.setConfigMap(new LinkedHashMap<>());
        }
        return configs;
    }

    public static Configs getConfigs() {
        return INSTANCE.mConfigs;
    }
}
