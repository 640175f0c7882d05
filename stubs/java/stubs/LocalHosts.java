package stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.zookeeper.server.embedded.ExitHandler;
import org.apache.zookeeper.server.embedded.ZooKeeperServerEmbedded;

/**
 * Starts on localhost a real ZooKeeper server, the session agent stand-in registered under the
 * agent path (setting agentPath, /stage/session-agents by default) and the ACS stand-in, and keeps
 * them running until stopped. Each Enter on the console restarts the ACS stand-in, which drops
 * the sessions it issued.
 */
public class LocalHosts {
    public static final int ZOOKEEPER_PORT = 2181;
    public static final int SESSION_AGENT_PORT = 8081;
    public static final int ACS_PORT = 8090;
    public static final String SESSIONS_FILE = "stubs/sessions.json";
    public static final String ACS_USERS_FILE = "stubs/acs-users.json";

    /**
     * Starts a ZooKeeper server on 127.0.0.1:port with a fresh data directory under target/.
     */
    public static ZooKeeperServerEmbedded startZooKeeper(int port) throws Exception {
        Files.createDirectories(Path.of("target"));
        Path baseDir = Files.createTempDirectory(Path.of("target"), "zookeeper-");
        Properties config = new Properties();
        config.setProperty("clientPort", String.valueOf(port));
        config.setProperty("clientPortAddress", "127.0.0.1");
        config.setProperty("dataDir", baseDir.resolve("data").toString());
        config.setProperty("admin.enableServer", "false");
        ZooKeeperServerEmbedded zooKeeper = ZooKeeperServerEmbedded.builder()
                .baseDir(baseDir)
                .configuration(config)
                .exitHandler(ExitHandler.LOG_ONLY)
                .build();
        zooKeeper.start(30000);
        return zooKeeper;
    }

    public static void main(String[] args) throws Exception {
        String agentPath = System.getProperty("agentPath", "/stage/session-agents");
        startZooKeeper(ZOOKEEPER_PORT);
        SessionAgentStub agent = new SessionAgentStub(SESSION_AGENT_PORT, SESSIONS_FILE);
        agent.register("127.0.0.1:" + ZOOKEEPER_PORT, agentPath);
        AcsStub acs = new AcsStub(ACS_PORT, ACS_USERS_FILE);
        System.out.println("ZooKeeper on 127.0.0.1:" + ZOOKEEPER_PORT + ", session agent on port " + SESSION_AGENT_PORT
                + " registered under " + agentPath + ", ACS on port " + ACS_PORT + ". Enter restarts the ACS stand-in.");

        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        while (console.readLine() != null) {
            acs.stop();
            acs = new AcsStub(ACS_PORT, ACS_USERS_FILE);
            System.out.println("ACS stand-in restarted: the sessions it issued are gone.");
        }
        Thread.currentThread().join();
    }
}
