/*
 * Jackson model of an ACS reply. statusCode and responseStr bind to named fields. The any-setter
 * collects every other JSON property into additionalProperties, and the any-getter writes them
 * back out flat when the object is serialized. Because statusCode is an int, a reply without that
 * field reads as 0. NON_NULL leaves a null responseStr out of the output.
 */
package com.calvonor.norway.accesshelper;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class ApiResponse {
    @JsonProperty("statusCode")
    private int statusCode;

    @JsonProperty("responseStr")
    private String responseStr;

    /**
     * JsonIgnore stops the map from being written as a nested property, so only the any-getter's
     * flattened entries appear.
     */
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<>();

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        additionalProperties.put(name, value);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getResponseStr() {
        return responseStr;
    }

    @JsonProperty("statusCode")
    public void setStatusCode(final int statusCode) {
        this.statusCode = statusCode;
    }

    @JsonProperty("responseStr")
    public void setResponseStr(final String responseStr) {
        this.responseStr = responseStr;
    }

    /**
     * The new map must be non-null and mutable, because setAdditionalProperty writes into it.
     */
    public void setAdditionalProperties(final Map<String, Object> additionalProperties) {
        this.additionalProperties = additionalProperties;
    }
}
