/*
 * Combines the player-session, role and ACS managers behind one interface. initialize must run
 * before any other method because it creates all three managers. validate checks the incoming
 * session by type and returns a ControllerSession with the app and user session ids chosen for
 * that type.
 */
package com.calvonor.norway.accesshelper;

import javax.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AccessAggregator implements IAccessAggregator {
    private SessionAgentManager sessionAgentManager;
    private SessionRoleManager sessionRoleManager;
    private ACSSessionManager acsSessionManager;


    @Override
    public ControllerSession validate(HttpServletRequest request, String playerId, String xSessionId, String xSessionType) {
        String baseUrl = request.getRequestURI();
        String queryStr = request.getQueryString();
        log.info("endpoint:" + baseUrl + ", paramter:" + queryStr + ", X-Session-Type: " + request.getHeader("X-Session-Type"));
        // Fetched before either check, so a request that later fails validation can still trigger
        // an ACS login.
        String appSessionId = acsSessionManager.getSessionId();
        String userSession = xSessionId;

        // Admin callers keep their own xSessionId as the user session. All other callers are
        // checked as players, and the ACS session id is used in place of their own.
        if (XSessionType.ADMIN.getRole().equals(xSessionType)) {
            sessionRoleManager.validateSessionRole(PlayerRole.VIEW_PROFILE, xSessionId);
        } else {
            sessionAgentManager.validatePlayerSession(playerId, xSessionId);
            userSession = appSessionId;
        }

        return ControllerSession.builder()
                .appSession(appSessionId)
                .userSession(userSession)
                .xSessionId(xSessionId)
                .xSessionType(xSessionType)
                .build();
    }

    @Override
    public void validateSessionRole(String xSessionId) {
        sessionRoleManager.validateSessionRole(PlayerRole.VIEW_PROFILE, xSessionId);
    }

    @Override
    public void validatePlayerSession(String playerId, String xSessionId) {
        sessionAgentManager.validatePlayerSession(playerId, xSessionId);
    }

    @Override
    public SessionAgentGetByGuidResponse GetPlayerSession(String xSessionId) {
        return sessionAgentManager.GetPlayerSession(xSessionId);
    }

    @Override
    public String getACSSessionId() {
       return acsSessionManager.getSessionId();
    }

    @Override
    public void initialize(AccessConfigData configData) {
        // The configuration is parsed before any manager is created, and then the same instance is
        // passed to every manager.
        configData.initialize();
        log.info("config data init done");
        this.sessionAgentManager = new SessionAgentManager();
        this.sessionAgentManager.initialize(configData);
        log.info("session agent init done.");
        this.sessionRoleManager = new SessionRoleManager();
        this.sessionRoleManager.initialize(configData);
        log.info("session role init done.");
        this.acsSessionManager = new ACSSessionManager();
        this.acsSessionManager.initialize(configData);
        log.info("acs init done.");
    }

    @Override
    public void shutdown() {
        sessionAgentManager.shutdown();
        acsSessionManager.shutdown();
    }

    @Override
    public boolean isSessionAgentReady() {
        return sessionAgentManager.isReady();
    }
}
