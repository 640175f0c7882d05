package com.calvonor.norway.accesshelper;

import javax.servlet.http.HttpServletRequest;

/**
 * Configuration arrives through initialize; the other methods are used between initialize and
 * shutdown.
 */
public interface IAccessAggregator {

    ControllerSession validate(final HttpServletRequest request, final String playerGuid, final String userSessionId, final String appSessionId);

    void validateSessionRole(final String sessionId);

    void validatePlayerSession(final String guid, final String sessionId);

    /**
     * The capitalised name differs from the other methods; implementations must keep it exactly.
     */
    SessionAgentGetByGuidResponse GetPlayerSession(final String sessionId);

    String getACSSessionId();

    void initialize(final AccessConfigData accessConfigData);

    void shutdown();

    boolean isSessionAgentReady();

}
