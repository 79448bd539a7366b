/*
 * Holds the marketing text for a page: title, content, view title, slug and share URL.
 */
package com.etsy.alittle.android.entity.cms;

import com.etsy.alittle.android.entity.AbstractEntity;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class MarketingContext extends AbstractEntity<String> {
    private String title;
    private String content;
    /**
     * This annotation maps the JSON key view_title to this camelCase field, and share_url is
     * mapped the same way below.
     */
    @JsonProperty("view_title")
    private String viewTitle;
    private String slug;
    @JsonProperty("share_url")
    private String shareUrl;
}
