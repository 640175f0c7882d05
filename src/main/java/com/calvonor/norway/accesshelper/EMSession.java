/*
 * A Jackson binding model for one session record; EMSession is also the nested "Session" value in
 * SessionAgentGetByGuidResponse. Each field is tied to a capitalised JSON key by @JsonProperty, on
 * the field and again on its setter. On write, null fields are left out and keys follow the listed
 * order. On read, any key that matches no declared property goes into additionalProperties through
 * the any-setter, and the any-getter writes those entries back out at top level. Unknown data
 * therefore survives a read-then-write round trip. The @Schema annotation only describes the type
 * for OpenAPI documentation.
 */
package com.calvonor.norway.accesshelper;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Because of NON_NULL, a field that is null and a field that was never sent produce the same JSON:
 * the key is simply absent. The order list uses the JSON key names, not the Java names, so a new
 * property must be added here by its key. Properties not in the list are written after the listed
 * ones.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "AffiliateMarker",
    "BirthDate",
    "Currency",
    "DomainID",
    "Email",
    "ExitReason",
    "ExternalSessionID",
    "ExternalSessionParty",
    "Firstname",
    "Guid",
    "ID",
    "IP",
    "IncompleteProfile",
    "IpCountryCode",
    "IpCountryID",
    "IsAuthenticated",
    "IsEmailVerified",
    "IsExternal",
    "LastAccess",
    "LastLogin",
    "Latitude",
    "Login",
    "Logout",
    "Longitude",
    "MaxIdleSeconds",
    "Registration",
    "Roles",
    "SessionLimitSeconds",
    "Surname",
    "Url",
    "UrlReferrer",
    "UserAgent",
    "UserCountryCode",
    "UserCountryID",
    "UserID",
    "Username"
})
@Schema(description="Represent the EM session", title="EM Session")
public class EMSession {

    // Every property is a reference type. Numbers and flags therefore use Integer, Double and
    // Boolean rather than primitives, so a missing key stays null instead of turning into 0 or
    // false.
    @JsonProperty("AffiliateMarker")
    private String affiliateMarker;
    // Date-like values such as this one, LastAccess, LastLogin, Login and Registration are kept as
    // plain text. No parsing or format check happens here, so whatever text the source sends is
    // stored unchanged.
    @JsonProperty("BirthDate")
    private String birthDate;
    @JsonProperty("Currency")
    private String currency;
    @JsonProperty("DomainID")
    private Integer domainID;
    @JsonProperty("Email")
    private String email;
    // Fields typed Object take whatever JSON value arrives. Jackson's untyped binding yields a
    // String, Number, Boolean, Map, List or null, so callers must check the runtime type before
    // casting.
    @JsonProperty("ExitReason")
    private Object exitReason;
    @JsonProperty("ExternalSessionID")
    private Object externalSessionID;
    @JsonProperty("ExternalSessionParty")
    private Object externalSessionParty;
    @JsonProperty("Firstname")
    private String firstname;
    @JsonProperty("Guid")
    private String guid;
    // The JSON key is fixed as "ID" by the annotation, whatever the Java field is named.
    @JsonProperty("ID")
    private Integer iD;
    @JsonProperty("IP")
    private String iP;
    @JsonProperty("IncompleteProfile")
    private Object incompleteProfile;
    @JsonProperty("IpCountryCode")
    private String ipCountryCode;
    @JsonProperty("IpCountryID")
    private Integer ipCountryID;
    @JsonProperty("IsAuthenticated")
    private Boolean isAuthenticated;
    @JsonProperty("IsEmailVerified")
    private Boolean isEmailVerified;
    @JsonProperty("IsExternal")
    private Boolean isExternal;
    @JsonProperty("LastAccess")
    private String lastAccess;
    @JsonProperty("LastLogin")
    private String lastLogin;
    // Latitude and Longitude are stored as sent; nothing here checks their range.
    @JsonProperty("Latitude")
    private Double latitude;
    @JsonProperty("Login")
    private String login;
    @JsonProperty("Logout")
    private Object logout;
    @JsonProperty("Longitude")
    private Double longitude;
    @JsonProperty("MaxIdleSeconds")
    private Integer maxIdleSeconds;
    @JsonProperty("Registration")
    private String registration;
    // The explicit null means a response without "Roles" leaves this null rather than an empty
    // list, so callers must check for null before iterating.
    @JsonProperty("Roles")
    private List<String> roles = null;
    @JsonProperty("SessionLimitSeconds")
    private Integer sessionLimitSeconds;
    @JsonProperty("Surname")
    private String surname;
    @JsonProperty("Url")
    private Object url;
    @JsonProperty("UrlReferrer")
    private Object urlReferrer;
    @JsonProperty("UserAgent")
    private String userAgent;
    @JsonProperty("UserCountryCode")
    private String userCountryCode;
    @JsonProperty("UserCountryID")
    private Integer userCountryID;
    @JsonProperty("UserID")
    private Integer userID;
    @JsonProperty("Username")
    private String username;
    // @JsonIgnore stops the map itself from being written as a nested "additionalProperties"
    // object. Its entries reach the JSON only through the any-getter. As a HashMap it keeps no key
    // order, so extra keys come out in no fixed order.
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

    public String getAffiliateMarker() { return affiliateMarker; }

    public String getBirthDate() { return birthDate; }

    public String getCurrency() { return currency; }

    public Integer getDomainID() { return domainID; }

    public String getEmail() { return email; }

    public Object getExitReason() { return exitReason; }

    public Object getExternalSessionID() { return externalSessionID; }

    public Object getExternalSessionParty() { return externalSessionParty; }

    public String getFirstname() { return firstname; }

    public String getGuid() { return guid; }

    public Integer getID() { return iD; }

    public String getIP() { return iP; }

    public Object getIncompleteProfile() { return incompleteProfile; }

    public String getIpCountryCode() { return ipCountryCode; }

    public Integer getIpCountryID() { return ipCountryID; }

    // The Boolean getters return null when the flag was absent. Using the result directly in an if
    // statement unboxes it and throws NullPointerException in that case.
    public Boolean getIsAuthenticated() { return isAuthenticated; }

    public Boolean getIsEmailVerified() { return isEmailVerified; }

    public Boolean getIsExternal() { return isExternal; }

    public String getLastAccess() { return lastAccess; }

    public String getLastLogin() { return lastLogin; }

    public Double getLatitude() { return latitude;  }

    public String getLogin() { return login; }

    public Object getLogout() { return logout; }

    public Double getLongitude() { return longitude; }

    public Integer getMaxIdleSeconds() { return maxIdleSeconds; }

    public String getRegistration() { return registration; }

    // Returns the stored list reference, or null, with no copy. Changes to the returned list
    // change this object.
    public List<String> getRoles() { return roles; }

    public Integer getSessionLimitSeconds() { return sessionLimitSeconds; }

    public String getSurname() { return surname; }

    public Object getUrl() { return url; }

    public Object getUrlReferrer() { return urlReferrer; }

    public String getUserAgent() { return userAgent; }

    public String getUserCountryCode() { return userCountryCode; }

    public Integer getUserCountryID() { return userCountryID; }

    public Integer getUserID() { return userID; }

    public String getUsername() { return username; }

    @JsonProperty("AffiliateMarker")
    public void setAffiliateMarker(final String affiliateMarker) { this.affiliateMarker = affiliateMarker; }

    @JsonProperty("BirthDate")
    public void setBirthDate(final String birthDate) { this.birthDate = birthDate; }

    @JsonProperty("Currency")
    public void setCurrency(final String currency) { this.currency = currency; }

    @JsonProperty("DomainID")
    public void setDomainID(final Integer domainID) { this.domainID = domainID; }

    @JsonProperty("Email")
    public void setEmail(final String email) { this.email = email; }

    @JsonProperty("ExitReason")
    public void setExitReason(final Object exitReason) { this.exitReason = exitReason; }

    @JsonProperty("ExternalSessionID")
    public void setExternalSessionID(final Object externalSessionID) { this.externalSessionID = externalSessionID; }

    @JsonProperty("ExternalSessionParty")
    public void setExternalSessionParty(final Object externalSessionParty) { this.externalSessionParty = externalSessionParty; }

    @JsonProperty("Firstname")
    public void setFirstname(final String firstname) { this.firstname = firstname; }

    @JsonProperty("Guid")
    public void setGuid(final String guid) { this.guid = guid; }

    @JsonProperty("ID")
    public void setID(final Integer iD) { this.iD = iD; }

    @JsonProperty("IP")
    public void setIP(final String iP) { this.iP = iP; }

    @JsonProperty("IncompleteProfile")
    public void setIncompleteProfile(final Object incompleteProfile) { this.incompleteProfile = incompleteProfile; }

    @JsonProperty("IpCountryCode")
    public void setIpCountryCode(final String ipCountryCode) { this.ipCountryCode = ipCountryCode; }

    @JsonProperty("IpCountryID")
    public void setIpCountryID(final Integer ipCountryID) { this.ipCountryID = ipCountryID; }

    @JsonProperty("IsAuthenticated")
    public void setIsAuthenticated(final Boolean isAuthenticated) { this.isAuthenticated = isAuthenticated; }

    @JsonProperty("IsEmailVerified")
    public void setIsEmailVerified(final Boolean isEmailVerified) { this.isEmailVerified = isEmailVerified; }

    @JsonProperty("IsExternal")
    public void setIsExternal(final Boolean isExternal) { this.isExternal = isExternal; }

    @JsonProperty("LastAccess")
    public void setLastAccess(final String lastAccess) { this.lastAccess = lastAccess; }

    @JsonProperty("LastLogin")
    public void setLastLogin(final String lastLogin) { this.lastLogin = lastLogin; }

    @JsonProperty("Latitude")
    public void setLatitude(final Double latitude) { this.latitude = latitude; }

    @JsonProperty("Login")
    public void setLogin(final String login) { this.login = login; }

    @JsonProperty("Logout")
    public void setLogout(final Object logout) { this.logout = logout; }

    @JsonProperty("Longitude")
    public void setLongitude(final Double longitude) { this.longitude = longitude; }

    @JsonProperty("MaxIdleSeconds")
    public void setMaxIdleSeconds(final Integer maxIdleSeconds) { this.maxIdleSeconds = maxIdleSeconds; }

    @JsonProperty("Registration")
    public void setRegistration(final String registration) { this.registration = registration; }

    // Stores the given list itself, not a copy, so later changes by the caller show up here.
    @JsonProperty("Roles")
    public void setRoles(final List<String> roles) { this.roles = roles; }

    @JsonProperty("SessionLimitSeconds")
    public void setSessionLimitSeconds(final Integer sessionLimitSeconds) { this.sessionLimitSeconds = sessionLimitSeconds; }

    @JsonProperty("Surname")
    public void setSurname(final String surname) { this.surname = surname; }

    @JsonProperty("Url")
    public void setUrl(final Object url) { this.url = url; }

    @JsonProperty("UrlReferrer")
    public void setUrlReferrer(final Object urlReferrer) { this.urlReferrer = urlReferrer; }

    @JsonProperty("UserAgent")
    public void setUserAgent(final String userAgent) { this.userAgent = userAgent; }

    @JsonProperty("UserCountryCode")
    public void setUserCountryCode(final String userCountryCode) { this.userCountryCode = userCountryCode; }

    @JsonProperty("UserCountryID")
    public void setUserCountryID(final Integer userCountryID) { this.userCountryID = userCountryID; }

    @JsonProperty("UserID")
    public void setUserID(final Integer userID) { this.userID = userID; }

    @JsonProperty("Username")
    public void setUsername(final String username) { this.username = username; }

    // Because the field is @JsonIgnore, Jackson ignores this setter too, and only code calls it.
    // The map passed in replaces the current one. If that map is null, or cannot be modified, a
    // later deserialisation that meets an unknown key fails in setAdditionalProperty.
    public void setAdditionalProperties(final Map<String, Object> additionalProperties) { this.additionalProperties = additionalProperties; }

    public String toString() {
        // Reads every property through its getter and prints them with their Java names, including
        // nulls and the extra-key map. For example, a session with only UserID 7 set prints
        // userID=7, with null for the rest.
        return "EMSession(affiliateMarker=" + this.getAffiliateMarker() + ", birthDate=" + this.getBirthDate() + ", currency=" + this.getCurrency() + ", domainID=" + this.getDomainID() + ", email=" + this.getEmail() + ", exitReason=" + this.getExitReason() + ", externalSessionID=" + this.getExternalSessionID() + ", externalSessionParty=" + this.getExternalSessionParty() + ", firstname=" + this.getFirstname() + ", guid=" + this.getGuid() + ", iD=" + this.getID() + ", iP=" + this.getIP() + ", incompleteProfile=" + this.getIncompleteProfile() + ", ipCountryCode=" + this.getIpCountryCode() + ", ipCountryID=" + this.getIpCountryID() + ", isAuthenticated=" + this.getIsAuthenticated() + ", isEmailVerified=" + this.getIsEmailVerified() + ", isExternal=" + this.getIsExternal() + ", lastAccess=" + this.getLastAccess() + ", lastLogin=" + this.getLastLogin() + ", latitude=" + this.getLatitude() + ", login=" + this.getLogin() + ", logout=" + this.getLogout() + ", longitude=" + this.getLongitude() + ", maxIdleSeconds=" + this.getMaxIdleSeconds() + ", registration=" + this.getRegistration() + ", roles=" + this.getRoles() + ", sessionLimitSeconds=" + this.getSessionLimitSeconds() + ", surname=" + this.getSurname() + ", url=" + this.getUrl() + ", urlReferrer=" + this.getUrlReferrer() + ", userAgent=" + this.getUserAgent() + ", userCountryCode=" + this.getUserCountryCode() + ", userCountryID=" + this.getUserCountryID() + ", userID=" + this.getUserID() + ", username=" + this.getUsername() + ", additionalProperties=" + this.getAdditionalProperties() + ")";
    }

}
