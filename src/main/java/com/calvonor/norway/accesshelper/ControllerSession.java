/*
 * A mutable holder for four session strings: a user session, an app session, and two x-prefixed
 * values. Callers get one from builder(), set values through its fluent methods in any order, then
 * call build(), which passes them to the constructor in a fixed order. The fields are
 * package-private, so classes in this package can read or change them directly, as well as through
 * the setters.
 */
package com.calvonor.norway.accesshelper;

public class ControllerSession {
    String userSession;
    String appSession;
    String xSessionId;
    String xSessionType;

    /**
     * The constructor is package-private, so code outside this package must go through builder().
     * All four parameters are Strings, so swapping two arguments still compiles but fills the
     * wrong fields.
     */
    ControllerSession(final String userSession, final String appSession, final String xSessionId, final String xSessionType) {
        this.userSession = userSession;
        this.appSession = appSession;
        this.xSessionId = xSessionId;
        this.xSessionType = xSessionType;
    }

    /**
     * Each call returns a new, empty builder. Any value left unset becomes null in the built
     * session.
     */
    public static ControllerSessionBuilder builder() { return new ControllerSessionBuilder(); }

    public String getUserSession() { return this.userSession; }
    public String getAppSession() { return this.appSession; }
    public String getXSessionId() { return this.xSessionId; }
    public String getXSessionType() { return this.xSessionType; }

    public void setUserSession(final String userSession) { this.userSession = userSession; }
    public void setAppSession(final String appSession) { this.appSession = appSession; }
    public void setXSessionId(final String xSessionId) { this.xSessionId = xSessionId; }
    public void setXSessionType(final String xSessionType) { this.xSessionType = xSessionType; }

    public static class ControllerSessionBuilder {
        private String userSession;
        private String appSession;
        private String xSessionId;
        private String xSessionType;

        ControllerSessionBuilder() {
        }

        public ControllerSession.ControllerSessionBuilder userSession(final String userSession) {
            this.userSession = userSession;
            return this;
        }

        public ControllerSession.ControllerSessionBuilder appSession(final String appSession) {
            this.appSession = appSession;
            return this;
        }

        public ControllerSession.ControllerSessionBuilder xSessionId(final String xSessionId) {
            this.xSessionId = xSessionId;
            return this;
        }

        public ControllerSession.ControllerSessionBuilder xSessionType(final String xSessionType) {
            this.xSessionType = xSessionType;
            return this;
        }

        /**
         * Copies the builder's current values into a new instance, so later builder calls do not
         * touch sessions already built. Calling it twice gives two independent objects.
         */
        public ControllerSession build() {
            return new ControllerSession(userSession, appSession, xSessionId, xSessionType);
        }

        /**
         * Prints all four values as they stand; unset ones appear as the text null.
         */
        public String toString() {
            return "ControllerSession.ControllerSessionBuilder(userSession=" + this.userSession + ", appSession=" + this.appSession + ", xSessionId=" + this.xSessionId + ", xSessionType=" + this.xSessionType + ")";
        }
    }
}
