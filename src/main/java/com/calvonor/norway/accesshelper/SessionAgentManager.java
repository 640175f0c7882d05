package com.calvonor.norway.accesshelper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Objects;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/**
 * Checks that a player id owns a session by asking one of the session agents that ZooKeeper lists
 * for that session.
 */
public class SessionAgentManager {

    private static final Logger log = LoggerFactory.getLogger(SessionAgentManager.class);

    private ZKSessionAgents zkSessionAgents;


    /**
     * this method is to valid the relation between the playerId and sessionId by the following 2 steps:
     * 1. call Session Agent to retrieve the session object by sessionId
     * 2. valid the playerId with session userId
     * <p>
     * Note: this method will throw exceptions when there is no match
     *
     * @param playerId
     * @param xSessionId
     */
    public void validatePlayerSession(final String playerId, final String xSessionId) {

        // The checks run in order: a missing session or user id fails first, then an id mismatch,
        // then a session that is not authenticated.
        try {

            // get response from session agent
            SessionAgentGetByGuidResponse responseBody = GetPlayerSession(xSessionId);

            // session agent response business validation
            if (!responseBody.getOK() || responseBody.getSession() == null || responseBody.getSession().getUserID() == null) {
                throw new InvalidPlayerAndSessionIdException("Invalid PlayerId:" + playerId + ". Session is null for the input xSessionId returned from SessionAgent.");
            }
            // The user id is compared as text, so the player id must equal its toString form
            // exactly. A null user id was already rejected above.
            if (!Objects.equal(playerId, responseBody.getSession().getUserID().toString())) {
                throw new InvalidPlayerAndSessionIdException("playerId:" + playerId + " does not match userID with xSessionId:" + xSessionId);
            }
            if (!responseBody.getSession().getIsAuthenticated()) {
                throw new InvalidPlayerAndSessionIdException("Invalid Session:" + xSessionId + ". Session is expired.");
            }

            log.info("valid playerId:{} against xSessionId:{}", playerId, xSessionId);

        } catch (InvalidPlayerAndSessionIdException iex) {
            // Rethrown unchanged so the specific message is kept. Any other failure, including one
            // from GetPlayerSession, is wrapped into the same exception type.
            throw iex;
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            throw new InvalidPlayerAndSessionIdException("Failed to validate playerId:" + playerId + " against xSessionId:" + xSessionId + ". Cause:" + ex.getMessage());
        }

    }


    /**
     * this method will retrieve the SessionAgent Response Data by the input sessionId.
     *
     * @param xSessionId
     * @return
     */
    public SessionAgentGetByGuidResponse GetPlayerSession(String xSessionId) {

        try {

            // 1. get the sessionAgent url by zk
            int numOfSessionAgents = zkSessionAgents.getNumOfSessionAgents();
            // With no agents known, for example before the first refresh or after the session
            // closed, no index can be picked. The lookup stops here instead of dividing by zero.
            if (numOfSessionAgents <= 0) {
                throw new InvalidPlayerAndSessionIdException("Invalid Number of SessionAgent:" + numOfSessionAgents);
            }

            // 2. hash on the xSessionId to get the index of the session agents url.
            int index = (int) (Math.abs(CRC64One.crc64Long(xSessionId)) % numOfSessionAgents);
            ZKSessionAgentData zkSessionAgentData = zkSessionAgents.getDataByIndex(index);

            // 3. call SessionAgent Service to retrieve data.
            RestTemplate restTemplate = new RestTemplate();
            URI uri = new URI(zkSessionAgentData.getUrl() + "/Session/GetByGuid?guid=");
            log.info("url:{} to retrieve data for sessionId:{}", uri, xSessionId);
            // The session id is form-encoded as the guid query value, and the finished URI is sent
            // as it is.
            ResponseEntity<String> response = restTemplate.getForEntity(URI.create(uri + URLEncoder.encode(xSessionId, StandardCharsets.UTF_8)), String.class);
            log.info("response body string:{} ", response.getBody());
            SessionAgentGetByGuidResponse responseBody = (SessionAgentGetByGuidResponse) parse(response.getBody(), SessionAgentGetByGuidResponse.class);
            log.info("response body object:{} ", responseBody);

            return responseBody;

        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            // Every failure becomes a RuntimeException that carries only the message.
            // validatePlayerSession then wraps it a second time.
            throw new RuntimeException("exception happened. message:" + ex.getMessage());
        }

    }


    /**
     * properties object from string and class type.
     *
     * @param content
     * @param clazz
     * @return
     * @throws IOException
     */
    public Object parse(final String content, final Class<?> clazz) throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.readValue(content, clazz);
    }

    /**
     * this method will pass the zookeeper configuration and then
     * act as the entry to long-run ZKSessionAgents to retrieve
     * the session agents urls data.
     *
     * @param configData
     */

    public void initialize(AccessConfigData configData) {
        // Each call creates a fresh ZKSessionAgents. init throws if the first ZooKeeper connection
        // fails.
        zkSessionAgents = new ZKSessionAgents();
        zkSessionAgents.init(configData);

    }

    /**
     * Must follow initialize, which creates the object that is shut down here.
     */
    public void shutdown() {
        zkSessionAgents.shutDown();
    }

    /**
     * Reads a static flag shared by all ZKSessionAgents instances. It is set once a first
     * connection succeeds and is never reset.
     */
    public boolean isReady() {return ZKSessionAgents.zkManagerReady.get();}

}
