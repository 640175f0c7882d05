/*
 * A Jackson binding model for four keys: sessionID, realm, universalID and domainID. It behaves
 * like the other response models here, except that there is no key-order annotation. Unknown keys
 * are collected by the any-setter and written back out by the any-getter.
 */
package com.calvonor.norway.accesshelper;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class LoginAppResponse {
    @JsonProperty("sessionID")
    private String sessionID;
    @JsonProperty("realm")
    private String realm;
    @JsonProperty("universalID")
    private String universalID;
    /**
     * domainID is a primitive long, so a response without the key leaves it at 0, and 0 cannot be
     * told apart from a real zero. Since a primitive is never null, NON_NULL never drops this key
     * on write.
     */
    @JsonProperty("domainID")
    private long domainID;

    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    public String getSessionID() { return sessionID; }
    public String getRealm() {
        return realm;
    }
    public String getUniversalID() { return universalID; }
    public long getDomainID() { return domainID; }

    @JsonProperty("sessionID")
    public void setSessionID(final String sessionID) {
        this.sessionID = sessionID;
    }
    @JsonProperty("realm")
    public void setRealm(final String realm) {
        this.realm = realm;
    }
    @JsonProperty("universalID")
    public void setUniversalID(final String universalID) {
        this.universalID = universalID;
    }
    @JsonProperty("domainID")
    public void setDomainID(final long domainID) {
        this.domainID = domainID;
    }
    public void setAdditionalProperties(final Map<String, Object> additionalProperties) { this.additionalProperties = additionalProperties; }

}
