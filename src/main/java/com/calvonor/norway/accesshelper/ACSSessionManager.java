/*
 * Obtains and caches one ACS session id and keeps it alive over HTTP. initialize must run first:
 * it builds the WebClient, with a 5-second connect timeout, that every other method uses.
 * getSessionId returns the cached id, or logs in and starts a periodic HEAD ping when the cache is
 * empty. The ping clears the cache on any failure, so the next getSessionId call logs in again and
 * replaces the ping loop. The single-element queue sessionIdHolder is the state shared by the
 * caller thread and the Reactor ping thread.
 */
package com.calvonor.norway.accesshelper;

import io.netty.channel.ChannelOption;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;

import lombok.extern.slf4j.Slf4j;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.Disposable;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.netty.http.client.HttpClient;
import reactor.netty.tcp.TcpClient;

@Slf4j
public class ACSSessionManager {
    /**
     * Sent to ACS at login as the allowed idle time; the 25-second ping interval stays below it,
     * so the session is touched before it would expire.
     */
    private final int MAX_IDLE_SEC = 30;
    private final int KEEP_SESSION_ALIVE_INTERVAL_SEC = 25;

    /**
     * Holds at most one id, because login clears it before adding; an empty queue means no usable
     * session.
     */
    private ConcurrentLinkedQueue<String> sessionIdHolder = new ConcurrentLinkedQueue<>();
    private WebClient acsWebClient = null;
    private Disposable keepSessionLive = null;
    private AccessConfigData configData;

    public void initialize(AccessConfigData configData) {
        this.configData = configData;

        TcpClient tcpClient = TcpClient.create().option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 5000);
        acsWebClient = WebClient.builder()
                .clientConnector(new ReactorClientHttpConnector(HttpClient.from(tcpClient)))
                .baseUrl(configData.getAcs_URL())
                .build();
    }

    /**
     * Synchronized, so concurrent callers that find the holder empty log in once and share one
     * keep-alive loop.
     *
     * @return ACS sessionId, retrieved from local cache, or sent request to ACS for it
     */
    public synchronized String getSessionId() {
        log.info("Getting sessionId... ");

        // peek does not remove the id, so later callers reuse the same cached value.
        String sessionId = sessionIdHolder.peek();
        if (Objects.isNull(sessionId)) {
            sessionId = login();
            // Runs even when login returned null, so the ping loop is then built around a null id.
            keepSessionLive(sessionId);

        }
        log.info("sessionId:{} has been obtained.", sessionId);
        return sessionId;
    }

    /**
     * Stops the keep-alive loop; called when the library shuts down.
     */
    public synchronized void shutdown() {
        if (keepSessionLive != null) {
            keepSessionLive.dispose();
        }
    }

    /**
     * @param sessionId Keep session live periodically
     */
    private void keepSessionLive(String sessionId) {
        // Disposing the previous loop first leaves at most one ping loop running.
        if (keepSessionLive != null) {
            keepSessionLive.dispose();
            log.info("Disposed keepSessionLive disposable. ");
        }
        log.info("keepSessionLive...... ");
        // With flatMap, an error from one ping also ends this interval Flux, so pinging resumes
        // only after getSessionId logs in again.
        keepSessionLive = Flux.interval(Duration.ofSeconds(KEEP_SESSION_ALIVE_INTERVAL_SEC))
                .flatMap(ignore -> keepLive(sessionId))
                .subscribe();
    }

    /**
     * @param sessionId Extend session lifetime by sending a request with the session
     */
    private Mono<?> keepLive(String sessionId) {
        log.debug("keep sessionId:{} live for user:{}.", sessionId, configData.getNorway_ACS_USER_NAME());
        return acsWebClient.head()
                .uri("/session/")
                .header("authorization", sessionId)
                .retrieve()
                .bodyToMono(ApiResponse.class)
                .flatMap(response -> {
                    // These checks read statusCode from the decoded body, not the HTTP status;
                    // with retrieve(), an HTTP 4xx or 5xx arrives as an error and is handled by
                    // doOnError.
                    if (response.getStatusCode() == HttpStatus.UNAUTHORIZED.value()) {
                        log.info("sessionId:{} is unAuthorized!", sessionId);
                        sessionIdHolder.clear();
                    } else if (response.getStatusCode() != HttpStatus.OK.value()) {
                        log.info("keep session:{} live failed, status code:{}, error:{}", sessionId, response.getStatusCode(), response.getResponseStr());
                        sessionIdHolder.clear();
                    }
                    return Mono.empty();
                })
                .timeout(Duration.ofSeconds(5))
                .doOnError(error -> {
                    sessionIdHolder.clear();
                    log.error(error.getMessage(), error);
                });

    }

    /**
     * @return new ACS sessionId obtained by logging in, or null on failure
     */
    private String login() {
        log.info("login ACS to obtain sessionId for user:{}.", configData.getNorway_ACS_USER_NAME());

        Map<String, String> requestBody = new HashMap<>();
        requestBody.put("username", configData.getNorway_ACS_USER_NAME());
        requestBody.put("password", configData.getNorway_ACS_PASSWORD());
        // maxIdleSec is sent as a string, so 30 becomes "30".
        requestBody.put("maxIdleSec", "" + MAX_IDLE_SEC);

        Mono<LoginAppResponse> monoResponse = acsWebClient.post()
                .uri("/loginApp/")
                .body(BodyInserters.fromObject(requestBody))
                .retrieve()
                .bodyToMono(LoginAppResponse.class)
                .log()
                .timeout(Duration.ofSeconds(5))
                .retry(3);
        try {
            LoginAppResponse response = monoResponse.block();
            if (response == null) return null;
            String sessionId = response.getSessionID();
            if (sessionId == null) {
                // This exception is caught below, so the caller gets null instead.
                throw new IllegalStateException("Failed to obtain sessionId for " + configData.getNorway_ACS_USER_NAME());
            }
            // The lock is reentrant, so calling this from the synchronized getSessionId does not
            // block.
            synchronized (this) {
                log.debug("Current sessionId: {}, new sessionId: {}", sessionIdHolder.peek(), sessionId);
                sessionIdHolder.clear();
                sessionIdHolder.add(sessionId);
            }
            return sessionId;
        } catch (Throwable t) {
            log.error(t.getMessage(), t);
            return null;
        }
    }
}
