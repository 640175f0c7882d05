package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the ACS, the outside access control service. Its users file holds the realm, the
 * domain id and each user's password and grants ({"resource":{"OPERATION":true|false}}).
 * POST /loginApp/ checks a user's password and issues a session; HEAD /session/ answers 200 for a
 * session it issued; POST on the decision path answers, for each requested resource, the
 * operations the session's user is granted. Sessions live in memory, so a restart drops them.
 */
public class AcsStub extends JsonHttpStub {
    public static final String DECISION_PATH = "/decision/";

    private final JsonNode usersFile;
    private final Map<String, JsonNode> sessions = new ConcurrentHashMap<>();

    public AcsStub(int port, String usersFile) throws IOException {
        super(port);
        this.usersFile = MAPPER.readTree(new File(usersFile));
        server.createContext("/loginApp/", this::login);
        server.createContext("/session/", this::keepAlive);
        server.createContext(DECISION_PATH, this::decision);
        server.start();
    }

    private void login(HttpExchange exchange) throws IOException {
        JsonNode body = MAPPER.readTree(exchange.getRequestBody());
        JsonNode user = usersFile.path("users").path(body.path("username").asText());
        if (user.isMissingNode() || !user.path("password").asText().equals(body.path("password").asText())) {
            unauthorized(exchange, "Invalid username or password");
            return;
        }
        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, user);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("sessionID", sessionId);
        answer.put("realm", usersFile.path("realm").asText());
        answer.put("universalID", "id=" + body.path("username").asText() + ",ou=user");
        answer.put("domainID", usersFile.path("domainID").asLong());
        send(exchange, 200, answer);
    }

    private void keepAlive(HttpExchange exchange) throws IOException {
        send(exchange, sessions.containsKey(exchange.getRequestHeaders().getFirst("authorization")) ? 200 : 401, null);
    }

    private void decision(HttpExchange exchange) throws IOException {
        JsonNode body = MAPPER.readTree(exchange.getRequestBody());
        String sessionId = exchange.getRequestHeaders().getFirst("Authorization");
        JsonNode user = sessionId == null ? null : sessions.get(sessionId);
        if (user == null) {
            unauthorized(exchange, "Unknown session:" + sessionId);
            return;
        }
        Map<String, Object> resources = new LinkedHashMap<>();
        for (JsonNode resource : body.path("resources")) {
            JsonNode grant = user.path("grants").path(resource.asText());
            if (grant.isObject()) {
                Map<String, Object> operations = new LinkedHashMap<>();
                grant.fields().forEachRemaining(op -> operations.put(op.getKey(), Map.of("allow", op.getValue().asBoolean())));
                resources.put(resource.asText(), operations);
            }
        }
        send(exchange, 200, Map.of("resources", resources));
    }

    private static void unauthorized(HttpExchange exchange, String message) throws IOException {
        send(exchange, 401, Map.of("responseStatus", Map.of("errorCode", 401, "message", message)));
    }
}
