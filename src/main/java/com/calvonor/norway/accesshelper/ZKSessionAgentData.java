package com.calvonor.norway.accesshelper;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Data of one session agent node, e.g. {"url":"http://127.0.0.1:8081"}. Keys other than url are
 * ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ZKSessionAgentData {
    @JsonProperty("url")
    private String url;

    public String getUrl() { return url; }

    @JsonProperty("url")
    public void setUrl(final String url) { this.url = url; }

    public String toString() {
        return "ZKSessionAgentData(url=" + this.getUrl() + ")";
    }
}
