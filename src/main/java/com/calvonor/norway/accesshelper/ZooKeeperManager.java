package com.calvonor.norway.accesshelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.zookeeper.AsyncCallback;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps one ZooKeeper client, watches the session agent path and its children, and reports to a
 * single listener.
 */
public class ZooKeeperManager implements Watcher, AsyncCallback.StatCallback {

    private static final Logger log = LoggerFactory.getLogger(ZooKeeperManager.class);
    private ZooKeeperRetry zooKeeper;
    private String connectString;

    /**
     * The encryption strategy to apply to data stored in and retrieved from ZooKeeper.
     */
    private DataEncryptionManager encryptionManager;

    /**
     * The connection status of the ZooKeeper server for this component.
     */
    protected boolean connected = true;
    private AccessConfigData configData;

    /**
     * Interface for callback events from the ZooKeeper wrapper.
     */
    public interface ZooKeeperManagerListener {

        /**
         * Called when a node's status changes. Note, if this is a newly created node, it will also generate this event.
         */
        void exists();

        /**
         * Called when the ZooKeeper server is shutting down, or the connection was otherwise lost.
         *
         * @param rc The error code for the failure.
         */
        void closing(int rc);
    }

    /**
     * The class that uses this wrapper.
     */
    ZooKeeperManagerListener listener;

    /**
     * Initialize the manager with zookeeper configuration data.
     *
     * @param configData the zookeeper configuration values
     */
    public void initialize(AccessConfigData configData) {

        this.configData = configData;


        // Production connects using the production ZooKeeper entry. Other environments use the
        // configured connect string.
        if (configData.getProductionTag().equals(configData.getEnvName())) {
            ZooKeeperInfo zkInfo = configData.getZKInfoByEnv(configData.getZookeeperProdEnvTag());
            connectString = zkInfo.getConnect();
        } else {
            connectString = configData.getZookeepeConnectString();
        }

    }

    /**
     * Creates a client only when none exists; with a live client it just swaps the listener and
     * returns the current flag. Every failure logs, marks the manager disconnected and closes the
     * client, so the next call starts fresh.
     */
    public boolean connect(ZooKeeperManagerListener listener) {
        log.info("Connecting ZooKeeper...");
        this.listener = listener;
        try {
            if (null == zooKeeper) {
                if (connectString == null || configData.getSessionTimeout() == null) {
                    throw new IllegalArgumentException("Both connect string and session timeout are required.");
                }

                // Create an encryption manager for the ZooKeeper data
                setEncryptionManager(configData.getZookeeperDataEncryptionManager());

                // The session timeout is parsed as an int. A non-numeric value throws and is
                // handled like a failed connect.
                zooKeeper = new ZooKeeperRetry(connectString, Integer.valueOf(configData.getSessionTimeout()), this);

                // Auth info is added only when the auth data is non-empty, and before the watches,
                // which may need it. Its bytes use the platform default charset.
                if (configData.getAuthData() != null && configData.getAuthData().length() > 0) {
                    zooKeeper.addAuthInfo(configData.getAuthScheme(), configData.getAuthData().getBytes());
                }
                log.info("Setting wachers...");
                setWatchers();
                log.info("Set wachers.");
                zooKeeper.setRetryLimit(10);
                // Test the connection ;)
                connected = zooKeeper.testConnection();
                log.info("Connected to ZooKeeper at:{}", connectString);

            }
        } catch (Exception e) {
            connected = false;
            log.error(e.getMessage(), e);
        }

        if (!connected) {
            disconnect();
        }
        return connected;
    }

    /**
     * Set watchers for any changes on the session agent nodes.
     */
    private void setWatchers() {
        // Watches the parent's child list and each child, then starts an async exists on the
        // parent. Its result lands in processResult and triggers the listener refresh. Errors are
        // only logged, so watches stay unset until the next event.
        String pathToSessionAgents = getSessionAgentPath();
        try {
            List<String> children = zooKeeper.getChildren(pathToSessionAgents, this);
            for (final String child : children) {
                zooKeeper.exists(pathToSessionAgents + "/" + child, this);
            }
            zooKeeper.exists(pathToSessionAgents, this, this, null);

        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
    }

    /**
     * Sets the data encryption manager. The supplied string will generate the class name, which must be on the
     * classpath and must implement the DataEncryptionManager interface.
     *
     * @param encryptionManagerName the class name of the data encryption manager implementation class
     * @throws ClassNotFoundException thrown if the supplied data encryption manager does not exist
     * @throws InstantiationException thrown if the supplied data encryption manager class cannot be instantiated
     * @throws IllegalAccessException thrown if the defaut data encryption manager class cannot be created due to a
     *                                security exception
     */
    @SuppressWarnings("rawtypes")
    private void setEncryptionManager(String encryptionManagerName) throws ClassNotFoundException,
            InstantiationException, IllegalAccessException {
        // null selects BasicDataEncryptionManager. Otherwise the class must list
        // DataEncryptionManager among its own directly declared interfaces, so one inherited
        // through a superclass is rejected. It also needs an accessible no-argument constructor.
        if (encryptionManagerName == null) {
            encryptionManager = new BasicDataEncryptionManager();
        } else {
            Class clazz = Class.forName(encryptionManagerName);
            if (!Arrays.asList(clazz.getInterfaces()).contains(DataEncryptionManager.class)) {
                throw new IllegalArgumentException(
                        "Data encryption manager must implement DataEncryptionManager interface");
            }
            encryptionManager = (DataEncryptionManager) clazz.newInstance();
        }
    }

    /**
     * Close all the currently open connections referenced by this instance.
     */
    public boolean disconnect() {
        try {
            // Returns false when there is no client. Clearing the listener means connect must be
            // called again before callbacks resume.
            if (zooKeeper == null) {
                return false;
            }
            log.info("Disconnecting ZooKeeper...");

            zooKeeper.close();
            zooKeeper = null;
            connected = false;
            listener = null;

            log.info("Disconnected ZooKeeper.");
            return true;
        } catch (Exception e) {
            log.error("Error occurred while disconnecting from ZooKeeper server", e);
        }
        return false;
    }

    /**
     * Gets the children for this node.
     *
     * @param nodePath the path for the node to read
     * @return the list of string paths identifying the children under the given node, should not be null but might be
     * empty
     */
    public List<String> getChildren(String nodePath) {
        // A disconnected state, a missing node and a failed read all give an empty list. Children
        // are sorted, which keeps agent indexes in a stable order.
        if (!connected) {
            return Collections.emptyList();
        }
        try {
            log.info("GetChildren, nodePath:{} ...", nodePath);
            Stat stat = this.zooKeeper.exists(nodePath, false);
            if (stat != null) {
                List<String> children = zooKeeper.getChildren(nodePath, false);
                Collections.sort(children);
                log.info("GetChildren, nodePath:{}, children:{}", nodePath, children);
                return children;
            }
        } catch (Exception e) {
            log.error("Error occurred retrieving child of node: " + nodePath, e);
        }
        return Collections.emptyList();
    }

    /**
     * Reads the assigned value for this node.
     *
     * @param nodePath the path for the node to read
     * @return the string path for this node, may be the empty string but should not be null
     */
    public String getData(String nodePath) {
        if (connected) {
            try {
                // An empty path is read as the root node.
                if (nodePath.length() == 0) {
                    nodePath = "/";
                }
                Stat stat = this.zooKeeper.exists(nodePath, false);
                if (stat != null) {
                    byte[] data = zooKeeper.getData(nodePath, false, stat);
                    log.info("GetData, nodePath:{}, data:{}", nodePath, data);
                    // Data is decrypted before it is returned. A missing node, a disconnected
                    // state and an error all give an empty string.
                    return encryptionManager.decryptData(data);
                } else {
                    return "";
                }
            } catch (Exception ex) {
                log.error("Error occurred getting data for node: " + nodePath, ex);
            }
        }
        return "";
    }

    private String getSessionAgentPath() {
        if (configData.getProductionTag().equals(configData.getEnvName())) {
            ZooKeeperInfo zkInfo = configData.getZKInfoByEnv(configData.getZookeeperProdEnvTag());
            return configData.getPathToSessionAgents(zkInfo.getClusterName());
        }

        return configData.getZookeeperPathToStageSessionAgents();
    }

    @Override
    public void process(WatchedEvent watchedEvent) {
        log.info("process, watchedEvent:{}", watchedEvent);
        String path = watchedEvent.getPath();
        // Connection-state events carry no path. Only session expiry is acted on, by telling the
        // listener to close.
        if (watchedEvent.getType() == Event.EventType.None) {
            switch (watchedEvent.getState()) {
                case Expired:
                    log.info("process, session expired, will disconnect from ZooKeeper");
                    listener.closing(KeeperException.Code.SESSIONEXPIRED.intValue());
                    break;
            }
        } else {
            String pathToSessionAgents = getSessionAgentPath();
            // Any node event whose path contains the agent path, including child events, re-arms
            // the watches, because ZooKeeper watches fire only once.
            if (path != null && path.contains(pathToSessionAgents)) {
                log.info("process, setWatcher() to find out what has changed on node.");
                setWatchers();
            }
        }
    }

    @Override
    public void processResult(int rc, String path, Object ctx, Stat stat) {
        log.info("processResult, rc:{}, path:{}, ctx:{}, stat:{}", rc, path, ctx, stat);
        boolean exists;
        // OK means the agent parent exists, so the listener reloads. NONODE does nothing, session
        // expiry or lost auth closes, and any other code sets the watches again.
        switch (KeeperException.Code.get(rc)) {
            case OK:
                exists = true;
                break;
            case NONODE:
                exists = false;
                log.info("processResult, NoNode, Nothing to do ! rc:{}, path:{}, stat:{}", rc, path, stat);
                break;
            case SESSIONEXPIRED:
            case NOAUTH:
                listener.closing(rc);
                return;
            default:
                setWatchers();
                return;
        }
        if (exists) {
            log.info("processResult, exists:{}, go to refresh ZKSessionAgents.", exists);
            listener.exists();
        }
    }

    public boolean getConnected() {
        return connected;
    }

}
