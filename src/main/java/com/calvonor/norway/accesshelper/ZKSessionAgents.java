/*
 * Keeps the list of session agents read from ZooKeeper and answers index lookups on it. init
 * builds a ZooKeeperManager, connects with this object as its listener, schedules reconnect checks
 * and sets the shared ready flag; it must run first, since only init sets the manager. The manager
 * calls exists() when watched nodes change, which rereads every child node and replaces the list,
 * and closing() on session expiry or an auth failure, which empties it. List access is
 * synchronized on this object.
 */
package com.calvonor.norway.accesshelper;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.javatuples.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZKSessionAgents implements ZooKeeperManager.ZooKeeperManagerListener {

    private static final Logger log = LoggerFactory.getLogger(ZKSessionAgents.class);

    // Configuration data
    private AccessConfigData configData;

    /**
     * Static, so shared by every instance; init sets it true only after a successful connect, and
     * nothing in this class sets it back.
     */
    public static AtomicBoolean zkManagerReady = new AtomicBoolean(false);

    /**
     * Pairs each child node name with its parsed data, in the sorted order
     * ZooKeeperManager.getChildren returns, so an index picks the same agent while membership is
     * unchanged.
     */
    private List<Pair<String, ZKSessionAgentData>> sessionAgents = new ArrayList<Pair<String, ZKSessionAgentData>>();
    private ZooKeeperManager zkManager;
    private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    // Entry point
    public void init(AccessConfigData configData) {
        this.configData = configData;

        // Setup ZK connection
        // Load managers
        zkManager = new ZooKeeperManager();
        zkManager.initialize(configData);

        // Connect
        boolean connected = zkManager.connect(this);
        if (!connected) {
            throw new RuntimeException("Could not connect to ZooKeeper!");
        }
        // First check after 60 seconds, then 120 seconds after each run ends.
        executor.scheduleWithFixedDelay(new ReConnectZooKeeper(this, zkManager), 60, 120, TimeUnit.SECONDS);
        zkManagerReady.set(true);
    }

    private String getSessionAgentPath() {
        if (configData.getProductionTag().equals(configData.getEnvName())) {
            ZooKeeperInfo zkInfo = configData.getZKInfoByEnv(configData.getZookeeperProdEnvTag());
            return configData.getPathToSessionAgents(zkInfo.getClusterName());
        }

        return configData.getZookeeperPathToStageSessionAgents();
    }

    public synchronized int getNumOfSessionAgents() {
        return sessionAgents.size();
    }

    public synchronized ZKSessionAgentData getDataByIndex(int index) {
        return sessionAgents.get(index).getValue1();
    }

    public void shutDown() {
        log.info("Disconnecting from ZooKeeper...");
        zkManager.disconnect();
        log.info("Disconnected from ZooKeeper.");

        executor.shutdownNow();
        log.info("executor is shutdown.");
    }

    // ZK manager callback
    @Override
    public synchronized void exists() {

        String pathToSessionAgents = getSessionAgentPath();

        List<String> children = zkManager.getChildren(pathToSessionAgents);
        log.info("path:{} children:{}", pathToSessionAgents, children);

        // Built aside and swapped in under the lock, so readers see the whole old list or the
        // whole new one; an empty children result, as when disconnected, empties the list.
        List<Pair<String, ZKSessionAgentData>> temp = new ArrayList<>();
        for (String node : children) {
            String tempPath = pathToSessionAgents + "/" + node;
            String data = zkManager.getData(tempPath);
            log.info("session agent:{}'s raw data:{}", node, data);

            try {
                ZKSessionAgentData zooKeeperData = (ZKSessionAgentData) parse(data, ZKSessionAgentData.class);
                temp.add(Pair.with(node, zooKeeperData));
            } catch (IOException e) {
                log.error("Error in parse data of:" + tempPath + " error message:" + e.getMessage(), e);
            }
        }

        sessionAgents.clear();
        sessionAgents.addAll(temp);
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

    @Override
    public synchronized void closing(final int rc) {
        // With the list empty, getNumOfSessionAgents returns 0, which SessionAgentManager treats
        // as an error.
        sessionAgents.clear();
        zkManager.disconnect();
    }


    public class ReConnectZooKeeper implements Runnable {
        private final ZKSessionAgents zkSessionAgents;
        private final ZooKeeperManager zkManager;

        public ReConnectZooKeeper(ZKSessionAgents zkSessionAgents, ZooKeeperManager zkManager) {
            this.zkSessionAgents = zkSessionAgents;
            this.zkManager = zkManager;
        }

        @Override
        public void run() {
            // Skips when connected; disconnect clears the client, so connect builds a fresh one
            // and resets the watchers, whose callback reloads the list.
            if (zkManager.getConnected()) {
                return;
            }

            log.info("ReConnecting to ZooKeeper");
            zkManager.connect(this.zkSessionAgents);
        }
    }
}
