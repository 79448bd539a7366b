/*
 * Models a seller's catalog response: a page of products plus metadata with the total, status
 * filters, sort options and categories. Lombok's @Data generates the plain accessors, while Meta's
 * custom getters turn the lists into display labels and pick the selected entry, falling back to
 * the first one when none is flagged. getStates and getAllCategories override the generated
 * getters and add a synthetic "all" entry on read, so every caller sees it first. The category
 * list is built once and cached in allCategories.
 */
package com.etsy.alittle.android.entity.seller;

import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittle.android.entity.product.Product;
import com.etsy.alittlemarket.android.R;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class Catalog extends AbstractEntity<Integer> {

    private Meta meta;

    private List<Product> results;

    @Data
    public static class Meta extends AbstractEntity<Integer> {
        private static final String TAG = Meta.class.getSimpleName();

        private int total;
        private Categories categories;
        private List<Category> allCategories;
        @JsonProperty("sort_settings")
        private List<SortSetting> sortSettings;
        private List<State> states;


        @Data
        public static class State {

            private String name;
            private String count;
            private boolean selected;
            private String label;

            /**
             * "_all" expands to both "online" and "offline"; any other name gives a one-element
             * list holding that name.
             */
            public List<String> getResultState() {
                List<String> tmp = new ArrayList<String>();
                if (name.equals("_all")) {
                    tmp.add("online");
                    tmp.add("offline");
                } else {
                    tmp.add(name);
                }
                return tmp;
            }
        }

        /**
         * Returns the states, making sure the "_all" entry comes first.
         */
        public List<State> getStates() {
            State defaultState = new State();
            defaultState.setName("_all");
            defaultState.setLabel(AppInstance.getContext().getString(R.string
                    .catalog_status_all));
            // The default is added only when the list is empty or its head is not "_all", so
            // repeated calls do not stack duplicates. The stored list itself is changed in place.
            if (states.isEmpty() || !states.get(0).getName().equals("_all")) {
                states.add(0, defaultState);
            }

            for (State s : states) {
                // The match ignores case, so "Inactive" and "INACTIVE" both become "Inactives".
                // Already rewritten labels no longer equal "inactive", so later calls leave them
                // alone.
                if (s.getLabel() != null && s.getLabel().toLowerCase().equals("inactive")) {
                    s.setLabel("Inactives");
                }
            }

            return states;
        }

        /**
         * Each getStates call re-runs the "_all" check. When no state is flagged, the head is
         * returned, which after getStates is the "_all" entry.
         */
        public State getSelectedState() {
            if (getStates() != null) {
                for (State state : getStates()) {
                    if (state.isSelected()) {
                        return state;
                    }
                }
                if (!getStates().isEmpty()) {
                    return getStates().get(0);
                }
            }
            return null;
        }

        public List<String> getLabelState() {
            List<String> tmp = new ArrayList<String>();
            if (getStates() != null && !getStates().isEmpty()) {
                for (State state : getStates()) {
                    tmp.add(state.getLabel());
                }
            }
            return tmp;
        }


        /**
         * Labels keep the order of sortSettings. A null or empty list gives an empty result.
         */
        public List<String> getLabelSortSettings() {
            List<String> tmp = new ArrayList<String>();
            if (sortSettings != null && !sortSettings.isEmpty()) {
                for (SortSetting state : sortSettings) {
                    tmp.add(state.getLabel());
                }
            }
            return tmp;
        }

        /**
         * Returns the first flagged setting, or else the first setting. Returns null only when the
         * list is null or empty.
         */
        public SortSetting getSelectedSortSetting() {
            if (getSortSettings() != null) {
                for (SortSetting sortSettings : getSortSettings()) {
                    if (sortSettings.isSelected()) {
                        return sortSettings;
                    }
                }
                if (!getSortSettings().isEmpty()) {
                    return getSortSettings().get(0);
                }
            }
            return null;
        }

        /**
         * Lazily builds the list of categories: a default "all" entry followed by
         * the custom and official categories, each tagged with its type.
         */
        public List<Category> getAllCategories() {
            // Built only on the first call, so later changes to categories do not show up. With 2
            // custom and 3 official categories the result has 6 entries, with the default at index
            // 0. The type is set on the same Category objects that categories holds.
            if (allCategories == null) {
                allCategories = new ArrayList<Category>();
                Category defaultCategory = new Category();
                defaultCategory.setTitle(AppInstance.getContext().getString(R.string.catalog_category_all));
                allCategories.add(defaultCategory);
                if (categories.custom != null && !categories.custom.isEmpty()) {
                    for (Category category : categories.custom) {
                        category.setType("custom");
                    }
                    allCategories.addAll(categories.custom);
                }

                if (categories.official != null && !categories.official.isEmpty()) {
                    for (Category category : categories.official) {
                        category.setType("official");
                    }
                    allCategories.addAll(categories.official);
                }
            }
            return allCategories;
        }

        /**
         * When nothing is flagged, the fallback is index 0, the default "all" entry.
         */
        public Category getSelectedCategory() {
            if (getAllCategories() != null) {
                for (Category category : getAllCategories()) {
                    if (category.isSelected()) {
                        return category;
                    }
                }
                if (!getAllCategories().isEmpty()) {
                    return getAllCategories().get(0);
                }
            }
            return null;
        }

        public List<String> getLabelCategories() {
            List<String> tmp = new ArrayList<String>();
            // The category titles are produced whenever categories are present or already built.
            if (allCategories != null || categories != null) {
                for (Category state : getAllCategories()) {
                    tmp.add(state.getTitle());
                }
            }
            return tmp;
        }
    }

    @Data
    public static class SortSetting {
        private String name;
        private String order;
        private String label;
        private boolean selected;
    }

    @Data
    public static class Categories {
        private List<Category> custom;
        private List<Category> official;
    }

}
