/*
 * Reads example/example.properties, builds the library configuration from it, initializes an
 * AccessAggregator and prints the result of the one call named by the first argument. A
 * RuntimeException from initialize prints its message and exits with status 1, without calling
 * shutdown. A RuntimeException from the call is printed in place of a result, shutdown still runs,
 * and the process exits with status 0. Other exceptions, such as a failure to read the file, end
 * main with a stack trace.
 */
import com.calvonor.norway.accesshelper.AccessAggregator;
import com.calvonor.norway.accesshelper.AccessConfigData;
import com.calvonor.norway.accesshelper.ControllerSession;
import com.calvonor.norway.accesshelper.IAccessAggregator;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Properties;

import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The caller's part: builds AccessConfigData from example/example.properties (a system property
 * of the same name overrides a key), initializes the library, runs one call and shuts down.
 * Calls: ready | session ID | player GUID ID | admin ID | acs [SECONDS] | validate GUID ID TYPE.
 * "acs SECONDS" asks for the ACS session again after waiting that long.
 */
public class AccessHelperExample {

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of("example/example.properties"))) {
            settings.load(reader);
        }
        // Only keys already in the file can be overridden: a system property for a key the file
        // lacks is ignored, and with no system property the key is rewritten with its own value.
        settings.stringPropertyNames().forEach(key -> settings.setProperty(key, System.getProperty(key, settings.getProperty(key))));

        // A missing or non-numeric domainId makes Integer.valueOf throw NumberFormatException
        // here, before either try block, so main ends with a stack trace. Absent string keys are
        // passed on as null.
        AccessConfigData config = AccessConfigData.builder()
                .envName(settings.getProperty("envName"))
                .productionTag(settings.getProperty("productionTag"))
                .zookeeperProdEnvTag(settings.getProperty("zookeeperProdEnvTag"))
                .prodEnfInfo(settings.getProperty("prodEnfInfo"))
                .zookeepeConnectString(settings.getProperty("zookeepeConnectString"))
                .zookeeperPathToStageSessionAgents(settings.getProperty("zookeeperPathToStageSessionAgents"))
                .sessionTimeout(settings.getProperty("sessionTimeout"))
                .envToZooKeeperInfo(new HashMap<>())
                .domainId(Integer.valueOf(settings.getProperty("domainId")))
                .acs_URL(settings.getProperty("acs_URL"))
                .acs_DECISION_URL(settings.getProperty("acs_DECISION_URL"))
                .norway_ACS_USER_NAME(settings.getProperty("norway_ACS_USER_NAME"))
                .norway_ACS_PASSWORD(settings.getProperty("norway_ACS_PASSWORD"))
                .build();

        IAccessAggregator access = new AccessAggregator();
        try {
            access.initialize(config);
        } catch (RuntimeException e) {
            System.out.println(e.getMessage());
            System.exit(1);
        }
        try {
            System.out.println(call(access, args));
        } catch (RuntimeException e) {
            System.out.println(e.getMessage());
        } finally {
            access.shutdown();
        }
        System.exit(0);
    }

    /**
     * Too few arguments throw ArrayIndexOutOfBoundsException, which main prints like any other
     * call failure; the returned object is printed through its toString.
     */
    private static Object call(IAccessAggregator access, String[] args) throws InterruptedException {
        switch (args[0]) {
            case "ready":
                return access.isSessionAgentReady();
            case "session":
                return access.GetPlayerSession(args[1]);
            case "player":
                access.validatePlayerSession(args[1], args[2]);
                return "player " + args[1] + " owns session " + args[2];
            case "admin":
                access.validateSessionRole(args[1]);
                return "session " + args[1] + " may READ gm.viewprofile";
            case "acs":
                // The first id is printed and the thread sleeps for the given seconds ("acs 5"
                // waits 5000 ms) before the second id is returned, so the two lines show whether
                // the same id is still given. A non-numeric count throws NumberFormatException
                // after the first id is printed.
                String sessionId = access.getACSSessionId();
                if (args.length < 2) {
                    return sessionId;
                }
                System.out.println(sessionId);
                Thread.sleep(Long.parseLong(args[1]) * 1000);
                return access.getACSSessionId();
            case "validate":
                // The path, playerId query and X-SessionId / X-Session-Type headers carry the same
                // values that are also passed to validate as arguments.
                MockHttpServletRequest request = new MockHttpServletRequest("GET", "/players/" + args[1] + "/profile");
                request.setQueryString("playerId=" + args[1]);
                request.addHeader("X-SessionId", args[2]);
                request.addHeader("X-Session-Type", args[3]);
                ControllerSession session = access.validate(request, args[1], args[2], args[3]);
                return "userSession=" + session.getUserSession() + ", appSession=" + session.getAppSession()
                        + ", xSessionId=" + session.getXSessionId() + ", xSessionType=" + session.getXSessionType();
            default:
                throw new IllegalArgumentException("Unknown call: " + args[0]);
        }
    }
}
