/*
 * Jackson-mapped target of a widget, where Type turns the free-text urlDataProvider into one of a
 * fixed set of kinds.
 */
package com.etsy.alittle.android.entity.home;

import com.etsy.alittle.android.dto.search.SearchDTO;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;

import lombok.Data;

/**
 * Where a widget leads: urlDataProvider names the kind of target (see Type).
 */
@Data
public class UrlData {
    @JsonProperty("url_data_provider")
    private String urlDataProvider;
    @JsonProperty("target_type")
    private String targetType;
    private String method;
    private String link;
    @JsonProperty("additional_headers")
    private HashMap<String, String> additionalHeaders;
    private String deeplink;
    @JsonProperty("payload_data")
    private SearchDTO payloadData;
    private boolean search;

    public enum Type {
        NONE(""),
        API("api"),
        DEEPLINK("deeplink"),
        SEARCH("search"),
        WEBVIEW("webview");

        /**
         * The provider string matched by getType, which is not the enum constant's own name.
         */
        private String name;

        Type(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Case is ignored; null or an unknown provider gives NONE.
         */
        public static Type getType(String name) {
            // Each constant's provider string is compared in declaration order and the first match
            // wins, e.g. "WebView" gives WEBVIEW.
            if (name != null) {
                for (Type type : values()) {
                    if (name.equalsIgnoreCase(type.name)) {
                        return type;
                    }
                }
            }
            return NONE;
        }
    }
}
