/*
 * Shows every configuration flag from ConfigService as one flat list that can be filtered, on a
 * debug screen. getConfigList walks the Configs tree depth-first and stamps each Config with its
 * map key as id, its nesting level and its key path. onQuerySubmit then filters that flat list by
 * the search text and hands it to the adapter. Typing in the SearchView, a search intent and
 * loadData all end in onQuerySubmit, which rebuilds the list from scratch each time. The options
 * menu either clears the debug configs and reloads, or saves them.
 */
package com.etsy.alittle.android.fragment.debug;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.etsy.alittle.android.adapter.RecyclerConfigFlagsAdapter;
import com.etsy.alittle.android.config.ConfigService;
import com.etsy.alittle.android.entity.config.Config;
import com.etsy.alittle.android.entity.config.Configs;
import com.etsy.alittle.android.fragment.common.AbstractVerticalFragment;
import com.etsy.alittle.android.listener.OnFinishListener;
import com.etsy.alittle.android.util.ColorUtil;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

public class ConfigFlagsFragment extends AbstractVerticalFragment<Config> {

    public static ConfigFlagsFragment newInstance() {
        return new ConfigFlagsFragment();
    }

    @InjectView(R.id.search)
    private SearchView mSearchView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_config_flags;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter is installed before loadData because onQuerySubmit clears it and fills it.
        init(new RecyclerConfigFlagsAdapter(getActivity()));
        initSearch();
        loadData();
    }

    private void initSearch() {
        SearchManager searchManager = (SearchManager) getBaseActivity().getSystemService(Context.SEARCH_SERVICE);
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getBaseActivity().getComponentName()));
        // Filtering already runs on every text change, so a submit only needs to clear focus.
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {
                onQuerySubmit(newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                mSearchView.clearFocus();
                return true;
            }
        });
        // Re-applies whatever query the view already holds, without submitting it.
        mSearchView.setQuery(mSearchView.getQuery(), false);
        mSearchView.setIconifiedByDefault(false);
    }

    /**
     * Handles a new intent, but only an ACTION_SEARCH intent is acted on; its SearchManager.QUERY
     * extra becomes the filter.
     */
    public void onNewIntent(Intent intent) {
        handleIntent(intent);
    }


    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            onQuerySubmit(query);
        }
    }

    public void onQuerySubmit(String query) {
        addMarker();
        adapter.removeAll(false);
        // The tree is flattened again on every query, so ids, levels and paths follow the current
        // ConfigService data.
        List<Config> configList = getConfigList(ConfigService.getConfigs(), 0, new ArrayList<>());
        List<Config> finalConfigList = new ArrayList<>();
        // lastLevelMatch holds the level of the config that opened the current matching run, and
        // lastLevelMatched says whether a run is open. This keeps the descendants of a match even
        // when their own ids don't match.
        int lastLevelMatch = -1;
        boolean lastLevelMatched = false;
        for (Config config : configList) {
            // A config matches when the query is null or blank, or when its id contains the query,
            // ignoring case.
            boolean match = !(StringUtil.isNullOrBlank(query) == false && config.getId().toLowerCase().contains(query.toLowerCase()) == false);
            // A config at the same level as the run's root, or shallower, closes the run before
            // its own match is checked. Example: A (level 0, matches), its child b (level 1, no
            // match), then C (level 0, no match) gives A and b. At C, 0 >= 0 closes the run and C
            // is dropped. Ancestors of a matching child are not added.
            if (lastLevelMatch != -1 && lastLevelMatch >= config.getLevel()) {
                lastLevelMatch = -1;
                lastLevelMatched = false;
            }

            if (match || lastLevelMatched) {
                if (lastLevelMatched == false) {
                    lastLevelMatch = config.getLevel();
                    lastLevelMatched = true;
                }
                finalConfigList.add(config);
            }
        }
        addItems(finalConfigList);
        removeMarker();
    }

    @Override
    public void loadData() {
        // Before the view is injected the query is null, which the match test treats like a blank
        // query, so every config is listed.
        onQuerySubmit(mSearchView != null ? mSearchView.getQuery().toString() : null);
    }

    /**
     * Returns each parent before its children, in the iteration order of each config map, and
     * mutates the Config objects themselves. Each entry gets a copy of its parent's path plus its
     * own key, so siblings never share a list. For example, key b under key a gets path [a, b] and
     * level 1.
     */
    private List<Config> getConfigList(Configs configs, int level, List<String> path) {
        List<Config> configList = new ArrayList<>();
        if (configs != null && configs.getConfigMap() != null) {
            for (Map.Entry<String, Config> entry : configs.getConfigMap().entrySet()) {
                List<String> currPath = new ArrayList<>(path);
                currPath.add(entry.getKey());
                entry.getValue().setPath(currPath);
                entry.getValue().setId(entry.getKey());
                entry.getValue().setLevel(level);
                configList.add(entry.getValue());
                if (entry.getValue().getConfigsList() != null) {
                    for (Configs subConfigs : entry.getValue().getConfigsList()) {
                        configList.addAll(getConfigList(subConfigs, level + 1, entry.getValue().getPath()));
                    }
                }
            }
        }
        return configList;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.config_flags, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Tints the save icon with the theme's secondary text color.
        ColorUtil.colorizeIconWithAttr(getContext(), menu, R.id.action_save, android.R.attr.textColorSecondary);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch(item.getItemId()) {
            case R.id.action_delete:
                addMarker();
                // Clearing is asynchronous: the list is emptied and rebuilt only once it reports
                // finished, and the marker stays up until then.
                ConfigService.clearDebugConfigs(new OnFinishListener() {
                    @Override
                    public void onFinish() {
                        adapter.removeAll(true);
                        loadData();
                        removeMarker();
                    }
                });
                break;
            case R.id.action_save:
                ConfigService.saveDebugConfigs();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
}
