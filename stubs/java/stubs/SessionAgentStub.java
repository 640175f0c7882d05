package stubs;

import com.calvonor.norway.accesshelper.BasicDataEncryptionManager;
import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

/**
 * Stand-in for the session agent, the outside HTTP service that owns player sessions.
 * GET /Session/GetByGuid?guid=ID looks the guid up in the sessions file (a JSON array of session
 * objects, matched on "Guid"). The agent registers its URL as an ephemeral node under an agent
 * path in ZooKeeper.
 */
public class SessionAgentStub extends JsonHttpStub {
    private final JsonNode sessions;
    private ZooKeeper zooKeeper;

    public SessionAgentStub(int port, String sessionsFile) throws IOException {
        super(port);
        sessions = MAPPER.readTree(new File(sessionsFile));
        server.createContext("/Session/GetByGuid", this::getByGuid);
        server.start();
    }

    private void getByGuid(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String guid = query != null && query.startsWith("guid=")
                ? URLDecoder.decode(query.substring(5), StandardCharsets.UTF_8) : null;
        for (JsonNode session : sessions) {
            if (session.path("Guid").asText().equals(guid)) {
                send(exchange, 200, Map.of("OK", true, "Session", session));
                return;
            }
        }
        send(exchange, 200, Map.of("OK", false, "Error", "Session not found for guid:" + guid));
    }

    /**
     * Creates the agent path's missing parents, then this agent's ephemeral node, which lives as
     * long as this stand-in's ZooKeeper session.
     */
    public void register(String connectString, String agentPath) throws Exception {
        CountDownLatch connected = new CountDownLatch(1);
        zooKeeper = new ZooKeeper(connectString, 30000, event -> {
            if (event.getState() == Watcher.Event.KeeperState.SyncConnected) {
                connected.countDown();
            }
        });
        if (!connected.await(30, TimeUnit.SECONDS)) {
            throw new IOException("ZooKeeper at " + connectString + " did not answer");
        }
        StringBuilder path = new StringBuilder();
        for (String part : agentPath.substring(1).split("/")) {
            path.append('/').append(part);
            try {
                zooKeeper.create(path.toString(), new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            } catch (KeeperException.NodeExistsException ignored) {
                // made by an earlier agent
            }
        }
        byte[] data = new BasicDataEncryptionManager().encryptData(
                MAPPER.writeValueAsString(Map.of("url", "http://127.0.0.1:" + getPort())));
        zooKeeper.create(agentPath + "/agent-", data, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL_SEQUENTIAL);
    }

    @Override
    public void stop() {
        super.stop();
        try {
            if (zooKeeper != null) {
                zooKeeper.close();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
