/*
 * Starts, once for all tests, an embedded ZooKeeper server, two SessionAgentStub servers
 * registered under a stage and a production agent path, and an AcsStub, then drives each
 * AccessAggregator call against them. config() gives a base builder that each test alters field by
 * field; start() initializes an aggregator and records it so shutdownStarted closes it after the
 * test. Agent lists reach the aggregator through ZooKeeper callbacks, so checks needing an agent
 * run inside eventually(). User ACS sessions come from acsLogin, which uses its own
 * ACSSessionManager.
 */
package com.calvonor.norway.accesshelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.management.UnixOperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.embedded.ZooKeeperServerEmbedded;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.mock.web.MockHttpServletRequest;

import stubs.AcsStub;
import stubs.LocalHosts;
import stubs.SessionAgentStub;

/**
 * Each call the library offers, made through AccessAggregator, against a real ZooKeeper server
 * and the session agent and ACS stand-ins, all started in-process on free ports.
 */
class AccessAggregatorTest {
    /**
     * Set as zookeeperPathToStageSessionAgents in config(); stageAgent registers under it.
     */
    private static final String STAGE_PATH = "/stage/session-agents";
    /**
     * Path prodAgent registers under; its first segment matches clusterName c1 in the prodEnfInfo
     * of config().
     */
    private static final String PROD_PATH = "/c1/session-agents";
    /**
     * The assertions below expect the sessions file to map the first id to authenticated user 1001
     * and the second to an unauthenticated session.
     */
    private static final String ALICE_SESSION = "5b2e9c1a-0d4f-4c3e-9a61-7f1e2d3c4b5a";
    private static final String BOB_UNAUTHENTICATED_SESSION = "9f8e7d6c-5b4a-4392-8170-6e5d4c3b2a19";

    /**
     * Shared by all tests and set once in startHosts.
     */
    private static ZooKeeperServerEmbedded zooKeeperServer;
    private static String zkConnect;
    private static SessionAgentStub stageAgent;
    private static SessionAgentStub prodAgent;
    private static AcsStub acs;
    private static String acsUrl;

    /**
     * JUnit's default lifecycle makes a new instance per test method, so this holds only the
     * running test's aggregators.
     */
    private final List<IAccessAggregator> started = new ArrayList<>();

    @BeforeAll
    static void startHosts() throws Exception {
        int zkPort;
        // Port 0 lets the system pick a free port; the socket is closed so that ZooKeeper can bind
        // that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            zkPort = socket.getLocalPort();
        }
        zooKeeperServer = LocalHosts.startZooKeeper(zkPort);
        zkConnect = "127.0.0.1:" + zkPort;
        // Both agents read the same sessions file, so either can answer any lookup.
        stageAgent = new SessionAgentStub(0, LocalHosts.SESSIONS_FILE);
        stageAgent.register(zkConnect, STAGE_PATH);
        prodAgent = new SessionAgentStub(0, LocalHosts.SESSIONS_FILE);
        prodAgent.register(zkConnect, PROD_PATH);
        acs = new AcsStub(0, LocalHosts.ACS_USERS_FILE);
        acsUrl = "http://127.0.0.1:" + acs.getPort();
    }

    @AfterAll
    static void stopHosts() {
        acs.stop();
        prodAgent.stop();
        stageAgent.stop();
        zooKeeperServer.close();
    }

    @AfterEach
    void shutdownStarted() {
        // Aggregators made without start(), or whose initialize threw, are not in the list and are
        // not shut down here.
        started.forEach(IAccessAggregator::shutdown);
    }

    private static AccessConfigData.AccessConfigDataBuilder config() {
        // Returned unbuilt so tests can override single fields. With envName stage, unlike
        // productionTag prod, the tests expect zookeepeConnectString and the stage path to be
        // used; envName prod switches to the prodEnfInfo entry whose envTag equals
        // zookeeperProdEnvTag.
        return AccessConfigData.builder()
                .prodEnfInfo("[{\"connect\":\"" + zkConnect + "\",\"clusterName\":\"c1\",\"envTag\":\"prod\"}]")
                .productionTag("prod")
                .envName("stage")
                .zookeeperProdEnvTag("prod")
                .zookeepeConnectString(zkConnect)
                .zookeeperPathToStageSessionAgents(STAGE_PATH)
                .sessionTimeout("10000")
                .envToZooKeeperInfo(new HashMap<>())
                .domainId(2)
                .acs_URL(acsUrl)
                .acs_DECISION_URL(acsUrl + AcsStub.DECISION_PATH)
                .norway_ACS_USER_NAME("accesshelper-service")
                .norway_ACS_PASSWORD("service-secret");
    }

    private IAccessAggregator start(AccessConfigData configData) {
        // Recorded only after initialize returns, so a failing start leaves nothing to shut down.
        IAccessAggregator aggregator = new AccessAggregator();
        aggregator.initialize(configData);
        started.add(aggregator);
        return aggregator;
    }

    /** Agents are loaded by ZooKeeper callbacks, so a check may need a moment to pass. */
    private static void eventually(Executable check) throws Throwable {
        // Up to 101 tries 100 ms apart, about 10 seconds; then the last failure is rethrown
        // unchanged.
        for (int attempt = 0; ; attempt++) {
            try {
                check.execute();
                return;
            } catch (Throwable t) {
                if (attempt == 100) {
                    throw t;
                }
                Thread.sleep(100);
            }
        }
    }

    private static String acsLogin(String user, String password) {
        // Logs in with the given credentials over the base config and shuts the manager down
        // before returning; a wrong password gives null.
        ACSSessionManager manager = new ACSSessionManager();
        manager.initialize(config().norway_ACS_USER_NAME(user).norway_ACS_PASSWORD(password).build());
        try {
            return manager.getSessionId();
        } finally {
            manager.shutdown();
        }
    }

    @Test
    void startFindsTheAgentWithStageAndWithProductionSettings() throws Throwable {
        IAccessAggregator stage = start(config().build());
        // Asserted at once, without eventually, so initialize is expected to have found the stage
        // agent before returning.
        assertTrue(stage.isSessionAgentReady());
        eventually(() -> assertTrue(stage.GetPlayerSession(ALICE_SESSION).getOK()));

        // Production takes its connect string and path from the prodEnfInfo entry alone.
        IAccessAggregator prod = start(config().envName("prod")
                .zookeepeConnectString("127.0.0.1:1").zookeeperPathToStageSessionAgents("/nowhere").build());
        eventually(() -> assertTrue(prod.GetPlayerSession(ALICE_SESSION).getOK()));
    }

    @Test
    void startFailsOnUnreachableZooKeeperUnknownProductionTagAndBadProdInfo() {
        RuntimeException unreachable = assertThrows(RuntimeException.class,
                () -> start(config().zookeepeConnectString("127.0.0.1:1").build()));
        assertEquals("Could not connect to ZooKeeper!", unreachable.getMessage());

        RuntimeException unknownTag = assertThrows(RuntimeException.class,
                () -> start(config().envName("prod").zookeeperProdEnvTag("other").build()));
        assertTrue(unknownTag.getMessage().startsWith("No ZooKeeperInfo configured for env:other"));

        // prodEnfInfo is parsed even with envName stage, so invalid JSON fails a stage
        // configuration too.
        RuntimeException notJson = assertThrows(RuntimeException.class,
                () -> start(config().prodEnfInfo("not json").build()));
        assertTrue(notJson.getMessage().startsWith("init ZooKeeperEnvironment  error"));
    }

    @Test
    void discoveryFollowsAgentsComingAndGoing() throws Throwable {
        String path = "/late/session-agents";
        // This agent stops before the aggregator starts and its registration is expected to be
        // gone, so the aggregator begins with zero agents.
        SessionAgentStub first = new SessionAgentStub(0, LocalHosts.SESSIONS_FILE);
        first.register(zkConnect, path);
        first.stop();
        IAccessAggregator aggregator = start(config().zookeeperPathToStageSessionAgents(path).build());

        InvalidPlayerAndSessionIdException none = assertThrows(InvalidPlayerAndSessionIdException.class,
                () -> aggregator.validatePlayerSession("1001", ALICE_SESSION));
        assertTrue(none.getMessage().contains("Invalid Number of SessionAgent:0"), none.getMessage());

        SessionAgentStub late = new SessionAgentStub(0, LocalHosts.SESSIONS_FILE);
        late.register(zkConnect, path);
        try {
            // The late registration must reach the running aggregator through ZooKeeper; once the
            // agent stops, the check must fail again.
            eventually(() -> aggregator.validatePlayerSession("1001", ALICE_SESSION));
        } finally {
            late.stop();
        }
        eventually(() -> assertThrows(InvalidPlayerAndSessionIdException.class,
                () -> aggregator.validatePlayerSession("1001", ALICE_SESSION)));
    }

    @Test
    void discoveryUsesTheNamedEncryptionManagerOnlyWhenItImplementsTheInterface() throws Throwable {
        IAccessAggregator named = start(config()
                .zookeeperDataEncryptionManager(BasicDataEncryptionManager.class.getName()).build());
        eventually(() -> assertTrue(named.GetPlayerSession(ALICE_SESSION).getOK()));

        RuntimeException wrong = assertThrows(RuntimeException.class,
                () -> start(config().zookeeperDataEncryptionManager(String.class.getName()).build()));
        assertEquals("Could not connect to ZooKeeper!", wrong.getMessage());
    }

    @Test
    void discoveryReadsAnAgentPathOpenOnlyToTheConfiguredAuth() throws Throwable {
        String path = "/secured/session-agents";
        ZooKeeper owner = new ZooKeeper(zkConnect, 10000, event -> { });
        try {
            // Auth is added before the creates because CREATOR_ALL_ACL grants rights to the
            // creating session's authenticated identity and is rejected without one; the
            // aggregator can read these nodes only with matching authScheme and authData.
            owner.addAuthInfo("digest", "accesshelper:zk-secret".getBytes());
            owner.create("/secured", new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            owner.create(path, new byte[0], ZooDefs.Ids.CREATOR_ALL_ACL, CreateMode.PERSISTENT);
            // Persistent sequential, so the entry outlives owner.close(); its url points at the
            // running stageAgent.
            owner.create(path + "/agent-", ("{\"url\":\"http://127.0.0.1:" + stageAgent.getPort() + "\"}").getBytes(),
                    ZooDefs.Ids.CREATOR_ALL_ACL, CreateMode.PERSISTENT_SEQUENTIAL);
        } finally {
            owner.close();
        }
        IAccessAggregator aggregator = start(config().zookeeperPathToStageSessionAgents(path)
                .authScheme("digest").authData("accesshelper:zk-secret").build());
        eventually(() -> aggregator.validatePlayerSession("1001", ALICE_SESSION));
    }

    @Test
    void sessionLookupReturnsTheAgentsSession() throws Throwable {
        IAccessAggregator aggregator = start(config().build());
        eventually(() -> {
            // A failed lookup comes back in the response through getOK and getError rather than as
            // an exception.
            SessionAgentGetByGuidResponse response = aggregator.GetPlayerSession(ALICE_SESSION);
            assertTrue(response.getOK());
            assertEquals(1001, response.getSession().getUserID());
            assertTrue(response.getSession().getIsAuthenticated());
        });
        // The agent receives the id exactly as given.
        assertEquals("Session not found for guid:not+a+session", aggregator.GetPlayerSession("not+a+session").getError());
    }

    @Test
    void playerCheckPassesOnlyForTheOwnerOfAnAuthenticatedSession() throws Throwable {
        IAccessAggregator aggregator = start(config().build());
        eventually(() -> aggregator.validatePlayerSession("1001", ALICE_SESSION));

        assertEquals("playerId:1002 does not match userID with xSessionId:" + ALICE_SESSION,
                assertThrows(InvalidPlayerAndSessionIdException.class,
                        () -> aggregator.validatePlayerSession("1002", ALICE_SESSION)).getMessage());
        assertEquals("Invalid Session:" + BOB_UNAUTHENTICATED_SESSION + ". Session is expired.",
                assertThrows(InvalidPlayerAndSessionIdException.class,
                        () -> aggregator.validatePlayerSession("1002", BOB_UNAUTHENTICATED_SESSION)).getMessage());
        assertEquals("Invalid PlayerId:1001. Session is null for the input xSessionId returned from SessionAgent.",
                assertThrows(InvalidPlayerAndSessionIdException.class,
                        () -> aggregator.validatePlayerSession("1001", "unknown-session")).getMessage());
    }

    @Test
    void adminRoleCheckPassesOnlyWhenReadIsAllowed() throws Exception {
        IAccessAggregator aggregator = start(config().build());
        String viewer = acsLogin("admin-viewer", "viewer-secret");
        long filesBefore = openFiles();
        // Twenty role checks may add fewer than 10 open file descriptors, so each check has to
        // release its HTTP connection.
        for (int check = 0; check < 20; check++) {
            aggregator.validateSessionRole(viewer);
        }
        assertTrue(openFiles() < filesBefore + 10, "connections left open");

        String deniedSession = acsLogin("admin-readonly-denied", "denied-secret");
        String denied = assertThrows(InvalidRoleAndSessionIdException.class,
                () -> aggregator.validateSessionRole(deniedSession)).getMessage();
        assertTrue(denied.endsWith("user has role(gm.viewprofile),but READ allow is false"), denied);
        // The denial message must not echo the user's session id.
        assertFalse(denied.contains(deniedSession), denied);
        String missing = assertThrows(InvalidRoleAndSessionIdException.class,
                () -> aggregator.validateSessionRole(acsLogin("support", "support-secret"))).getMessage();
        assertTrue(missing.endsWith("user hasn't role:gm.viewprofile"), missing);
        String unknown = assertThrows(InvalidRoleAndSessionIdException.class,
                () -> aggregator.validateSessionRole("unknown-session")).getMessage();
        assertTrue(unknown.startsWith("Failed to validate the acs session. ACS Error:"), unknown);

        // The socket accepts connections but never answers, so the check must throw
        // InvalidRoleAndSessionIdException within 20 seconds; assertTimeoutPreemptively aborts it
        // if it blocks longer.
        try (ServerSocket silentAcs = new ServerSocket(0)) {
            IAccessAggregator waiting = start(config()
                    .acs_DECISION_URL("http://127.0.0.1:" + silentAcs.getLocalPort() + AcsStub.DECISION_PATH).build());
            assertTimeoutPreemptively(Duration.ofSeconds(20),
                    () -> assertThrows(InvalidRoleAndSessionIdException.class, () -> waiting.validateSessionRole(viewer)));
        }
    }

    private static long openFiles() {
        // The cast needs a Unix JVM; elsewhere it throws ClassCastException.
        return ((UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getOpenFileDescriptorCount();
    }

    @Test
    void acsSessionIsLoggedInOnceAndCachedAndBadCredentialsGiveNull() throws Exception {
        IAccessAggregator aggregator = start(config().build());
        Callable<String> getSessionId = aggregator::getACSSessionId;
        ExecutorService callers = Executors.newFixedThreadPool(2);
        // invokeAll runs both calls on two threads and waits for both, so the first login happens
        // under concurrent access; equal ids, also from a third call, show one cached session.
        List<Future<String>> concurrent = callers.invokeAll(List.of(getSessionId, getSessionId));
        callers.shutdown();
        String sessionId = concurrent.get(0).get();
        assertNotNull(sessionId);
        assertEquals(sessionId, concurrent.get(1).get());
        assertEquals(sessionId, aggregator.getACSSessionId());

        assertNull(acsLogin("accesshelper-service", "wrong"));
    }

    @Test
    void requestCheckKeepsTheAdminSessionAndGivesAPlayerTheAcsSession() throws Throwable {
        IAccessAggregator aggregator = start(config().build());
        String adminSession = acsLogin("admin-viewer", "viewer-secret");
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/players/1001/profile");

        // For type admin the given session stays the user session and the aggregator's ACS session
        // becomes the app session; for type player the ACS session becomes the user session and
        // the player's session is kept as xSessionId.
        ControllerSession admin = aggregator.validate(request, "1001", adminSession, "admin");
        assertEquals(adminSession, admin.getUserSession());
        assertEquals(aggregator.getACSSessionId(), admin.getAppSession());

        eventually(() -> {
            ControllerSession player = aggregator.validate(request, "1001", ALICE_SESSION, "player");
            assertEquals(aggregator.getACSSessionId(), player.getUserSession());
            assertEquals(ALICE_SESSION, player.getXSessionId());
        });
    }

    @Test
    void shutdownClosesTheZooKeeperClient() throws Throwable {
        // The ZooKeeper client names its connection thread with SendThread, so one initialized
        // aggregator must add exactly one.
        long before = zooKeeperClientThreads();
        IAccessAggregator aggregator = new AccessAggregator();
        aggregator.initialize(config().build());
        assertEquals(before + 1, zooKeeperClientThreads());

        aggregator.shutdown();
        // The thread ends asynchronously after shutdown, so the count is polled back to its
        // starting value.
        eventually(() -> assertEquals(before, zooKeeperClientThreads()));
    }

    private static long zooKeeperClientThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().contains("SendThread")).count();
    }
}
