/*
 * A Jackson envelope with three keys: Error, OK and Session. Session is bound to EMSession, so its
 * inner keys follow EMSession's own rules, including its catch-all map. Unknown top-level keys go
 * into this class's own additionalProperties, separate from EMSession's.
 */
package com.calvonor.norway.accesshelper;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.HashMap;
import java.util.Map;

/**
 * Keys are written as Error, OK and Session, with null ones omitted, and any extra keys come after
 * them. A response with no "OK" key leaves getOK() null, so unboxing it throws
 * NullPointerException.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "Error",
        "OK",
        "Session"
})
public class SessionAgentGetByGuidResponse {
    @JsonProperty("Error")
    private Object error;
    @JsonProperty("OK")
    private Boolean oK;
    @JsonProperty("Session")
    private EMSession session;

    @JsonProperty("Session")
    public EMSession getSession() { return session; }
    @JsonProperty("Session")
    public void setSession(EMSession session) { this.session = session; }

    // The map is declared after the Session accessors, but field placement has no effect on
    // binding or on the key order.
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

    public Object getError() { return error; }
    public Boolean getOK() { return oK; }


    @JsonProperty("Error")
    public void setError(final Object error) { this.error = error; }
    @JsonProperty("OK")
    public void setOK(final Boolean oK) { this.oK = oK; }
    public void setAdditionalProperties(final Map<String, Object> additionalProperties) { this.additionalProperties = additionalProperties; }

    public String toString() {
        // Nests EMSession.toString() for the session part. A response without "Session" prints
        // session=null.
        return "SessionAgentGetByGuidResponse(error=" + this.getError() + ", oK=" + this.getOK() + ", session=" + this.getSession() + ", additionalProperties=" + this.getAdditionalProperties() + ")";
    }

}
