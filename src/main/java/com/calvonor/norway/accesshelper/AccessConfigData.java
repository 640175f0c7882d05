/*
 * Holds the library's settings, built through the Lombok builder. initialize parses the JSON array
 * in prodEnfInfo into envToZooKeeperInfo, which getZKInfoByEnv then looks up by environment tag.
 */
package com.calvonor.norway.accesshelper;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class AccessConfigData {
    private static final String ZK_CONNECT = "connect";
    private static final String ZK_CLUSTER_NAME = "clusterName";
    private static final String ZK_PROD_ENV_TAG = "envTag";


    private String prodEnfInfo;
    private String productionTag;
    private String envName;
    private String zookeeperProdEnvTag;
    private String zookeepeConnectString;

    private String sessionTimeout;
    private String authScheme;
    private String authData;
    private String zookeeperDataEncryptionManager;
    private String zookeeperPathToStageSessionAgents;
    /**
     * This map must be supplied as a non-null, mutable map before initialize, because the builder
     * sets no default and initialize writes into it.
     */
    private Map<String, ZooKeeperInfo> envToZooKeeperInfo;

    private Integer domainId;
    private String acs_URL;
    private String norway_ACS_USER_NAME;
    private String norway_ACS_PASSWORD;
    private String acs_DECISION_URL;

    public void initialize() {
        try {
            // Jackson decodes the JSON objects in an array read as a plain List into
            // LinkedHashMap, which is the only element type handled below. Any other element is
            // skipped.
            List list = (List) parse(prodEnfInfo, List.class);
            for (int index = 0; index < list.size(); index++) {
                Object obj = list.get(index);
                if (obj instanceof LinkedHashMap) {
                    LinkedHashMap zkInfo = (LinkedHashMap) obj;
                    String con = (String) zkInfo.get(ZK_CONNECT);
                    String clusterName = (String) zkInfo.get(ZK_CLUSTER_NAME);
                    String tag = (String) zkInfo.get(ZK_PROD_ENV_TAG);
                    // Map.put means that when a tag appears twice, the later entry replaces the
                    // earlier one.
                    envToZooKeeperInfo.put(tag,
                            ZooKeeperInfo.builder()
                                    .connect(con)
                                    .clusterName(clusterName)
                                    .build());
                }
            }
        } catch (IOException e) {
            // The message includes the raw prodEnfInfo text, which makes invalid JSON easy to spot
            // in the logs.
            throw new RuntimeException("init ZooKeeperEnvironment  error" +
                    " , ZK_PROD_ENV_INFO :  " + prodEnfInfo +
                    ", errorMessage: " + e.getMessage());
        }
    }

    public Object parse(String json, Class<?> type) throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.readValue(json, type);
    }

    public ZooKeeperInfo getZKInfoByEnv(String env) {
        ZooKeeperInfo zooKeeperInfo = envToZooKeeperInfo.get(env);
        if (zooKeeperInfo == null) {
            // Throws instead of returning null, so a missing tag fails at lookup time.
            throw new RuntimeException("No ZooKeeperInfo configured for env:" + env + ",please check ZK_PROD_ENV_TAG value");
        }
        return zooKeeperInfo;
    }

    public String getPathToSessionAgents(String clusterName) {
        // For example, clusterName "east" gives "/east/session-agents".
        return "/" + clusterName + "/session-agents";
    }
}
