package com.calvonor.norway.accesshelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;

/**
 * This class will be used to valid the role and operation privilege of a session by the following steps:
 * <p>
 * 1. call query the ACS to get the decision for the role;
 * 2. Extract role info from the Acs decision response
 * 3. check the role and its operation privilege.
 * <p>
 * Note: this class will do role valid and it will throw exceptions when there is no match
 */
public class SessionRoleManager {

    private static final Logger log = LoggerFactory.getLogger(SessionRoleManager.class);
    public final String DEFAULT_CHARSET = "UTF-8";

    private String RESPONSE_STATUS = "responseStatus";
    private String ERROR_CODE = "errorCode";
    private String ERROR_MESSAGE = "message";
    private String RESOURCES = "resources";
    private String ALLOW = "allow";
    private String REALM = "realm";
    private AccessConfigData configData;
    private final RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(5000).setSocketTimeout(5000).build();


    /**
     * Posts the realm and a single resource name to the ACS decision URL, with the session id as
     * the Authorization header. Returns the parsed body on HTTP 200; any other status becomes an
     * AcsErrorException. Connecting and each wait for the answer time out after 5 seconds, and the
     * client and response are closed on every path.
     */
    private JSONObject queryDecision(String sessionId, String resourceName) throws Exception {
        HttpPost httpPost = new HttpPost(configData.getAcs_DECISION_URL());

        // The raw session id is the whole header value, with no scheme prefix.
        httpPost.setHeader("Authorization", sessionId);

        List<String> resourceArray = new ArrayList<>();
        resourceArray.add(resourceName);

        Map<String, Object> params = new HashMap<>();
        // is it necessary to get domainId from config? or configurable?
        params.put(REALM, configData.getDomainId());
        params.put(RESOURCES, resourceArray);
        // The body has the form {"realm": domainId, "resources": [resourceName]}; for the role
        // admin the resources are ["admin"].
        StringEntity entity = new StringEntity(JSON.toJSONString(params));
        entity.setContentEncoding(DEFAULT_CHARSET);
        entity.setContentType("application/json");
        httpPost.setEntity(entity);
        try (CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(requestConfig).build();
             CloseableHttpResponse httpResponse = httpClient.execute(httpPost)) {
            int code = httpResponse.getStatusLine().getStatusCode();
            log.info("queryDecision, "+configData.getAcs_DECISION_URL()+", "+configData.getDomainId()+", resourceName:"+resourceName+", response: "+httpResponse.getStatusLine().toString());
            if (code == HttpStatus.OK.value()) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), DEFAULT_CHARSET));
                // Only the first line of the body is read, so the response JSON must arrive on a
                // single line.
                String contents = reader.readLine();
                // Jackson fills the JSONObject as a Map, so nested objects come back as LinkedHashMap.
                // That is a HashMap subclass, which the HashMap casts below rely on.
                return (JSONObject) parse(contents, JSONObject.class);
            }
            String message = getAcsErrorMessage(httpResponse);
            throw new AcsErrorException("ACS Error: " + message);
        }

    }

    /**
     * this method is to tansfer string to properties object from string and class type.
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
     * when got the ACS respond error, should display this message on the log.
     *
     * @param httpResponse
     * @return
     * @throws Exception
     */
    private String getAcsErrorMessage(HttpResponse httpResponse) throws Exception {
        // The error body is also read as one line. The responseStatus field is returned when it is
        // a JSON object; otherwise the whole body is returned.
        BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), DEFAULT_CHARSET));
        String contents = reader.readLine();
        JSONObject errorResponseBody = (JSONObject) parse(contents, JSONObject.class);
        log.info("getAcsErrorMessage : " + errorResponseBody.toJSONString());
        // get Acs ResponseStatus and check if the attribute is exist

        Object status = errorResponseBody.get(RESPONSE_STATUS);
        if (status instanceof Map) {
            return status.toString();
        }
        return errorResponseBody.toJSONString();

    }

    /**
     * Expected shape: {role: {operationName: {"allow": true or false}}}. A missing role, a role or
     * operation entry that is not an object, or allow false each throw
     * InvalidRoleAndSessionIdException.
     */
    private void validOneRole(HashMap resMap, PlayerRole playerRole) {

        Object acsRoleData = resMap.get(playerRole.getRole());

        if (acsRoleData == null) {
            throw new InvalidRoleAndSessionIdException("user hasn't role:" + playerRole.getRole());
        }
        if (acsRoleData instanceof Map) {
            HashMap roleDetailsMap = (HashMap) acsRoleData;
            String operationName = playerRole.getOperation().getName();
            Object operationPrivilege = roleDetailsMap.get(operationName);
            if (operationPrivilege instanceof Map) {
                HashMap operationPrivilegeMap = (HashMap) operationPrivilege;
                Boolean allow = (Boolean) operationPrivilegeMap.get(ALLOW);
                if (!allow) {
                    log.error("user has role:" + playerRole.getRole() + ",but " + playerRole.getOperation().getName() + " allow is false"); // valid one role
                    throw new InvalidRoleAndSessionIdException("user has role(" + playerRole.getRole() + "),but " + playerRole.getOperation().getName() + " allow is false"); // valid one role

                }
            } else {
                log.error("operationPrivilege is not a map : " + operationPrivilege);
                throw new InvalidRoleAndSessionIdException("operationPrivilege is not a map : " + operationPrivilege);
            }
        } else {
            log.error(playerRole.getRole() + " is not a map : " + acsRoleData);
            throw new InvalidRoleAndSessionIdException(playerRole.getRole() + " is not a map : " + acsRoleData);
        }
    }


    /**
     * this method is to valid the relation between the role and Operation with session by the following steps:
     * <p>
     * 1. call query the ACS to get the decision for the role;
     * 2. Extract role info from the Acs decision response
     * 3. check the role and its operation privilege.
     *
     * @param playerRole
     * @param xSessionId
     */
    public void validateSessionRole(final PlayerRole playerRole, String xSessionId) {

        try {
            // 1. call query the ACS to get the role sessionId list;
            JSONObject acsDecisionInfo = queryDecision(xSessionId, playerRole.getRole());

            // 2. Extract role info from the Acs User Role Response
            Object decisionResource = acsDecisionInfo.get(RESOURCES);

            // An absent or non-object resources value is rejected here, before the cast.
            if (!(decisionResource instanceof Map)) {
                log.error("resources is not a map : " + acsDecisionInfo.toJSONString());
                throw new InvalidRoleAndSessionIdException("resources is not a map : " + acsDecisionInfo.toJSONString());
            }

            HashMap resMap = (HashMap) decisionResource;
            log.info("ACS decisionResource map:{} ", resMap);

            // 3. check the role and its operation privilege.
            validOneRole(resMap, playerRole);

        } catch (AcsErrorException e) {
            // The session id is a credential, so it is kept out of every log line and message.
            // ACS errors are rewrapped as they are, role failures with the role details, and
            // anything else, such as I/O or parse errors, with its reason.
            throw new InvalidRoleAndSessionIdException("Failed to validate the acs session. " + e.getMessage());
        } catch (InvalidRoleAndSessionIdException e) {
            log.error("Failed to valid user role for acs session. Cause:" + e.getMessage(), e);
            throw new InvalidRoleAndSessionIdException("Failed to validate the acs session with " + playerRole.toString() + ", Reason: " + e.getMessage());
        } catch (Exception e) {
            log.error("Failed to valid user role for acs session. Cause:" + e.getMessage(), e);
            throw new InvalidRoleAndSessionIdException("Error happen  to validate the acs session, Reason: " + e.getMessage());
        }
    }

    /**
     * Must run before validateSessionRole, which reads the decision URL and domain id from this
     * config on every call.
     */
    public void initialize(final AccessConfigData configData) {
        this.configData = configData;
    }
}
