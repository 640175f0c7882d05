package com.calvonor.norway.accesshelper;

import java.io.IOException;
import java.util.List;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A ZooKeeper client whose synchronous exists, getChildren and getData calls are tried again on a
 * lost connection, up to the retry limit, one second apart. The forms taking a boolean watch flag
 * hand on to the Watcher forms overridden here, so they are retried too.
 */
public class ZooKeeperRetry extends ZooKeeper {

    private static final Logger log = LoggerFactory.getLogger(ZooKeeperRetry.class);
    private static final long RETRY_DELAY_MILLIS = 1000;

    private int retryLimit = 3;

    private interface Call<T> {
        T run() throws KeeperException, InterruptedException;
    }

    public ZooKeeperRetry(String connectString, int sessionTimeout, Watcher watcher) throws IOException {
        super(connectString, sessionTimeout, watcher);
    }

    public void setRetryLimit(int retryLimit) {
        this.retryLimit = retryLimit;
    }

    /**
     * @return true when the server answers within the retries, false otherwise
     */
    public boolean testConnection() {
        try {
            exists("/", false);
            return true;
        } catch (KeeperException e) {
            log.error("ZooKeeper did not answer: " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return false;
    }

    private <T> T retry(Call<T> call) throws KeeperException, InterruptedException {
        for (int attempt = 0; ; attempt++) {
            try {
                return call.run();
            } catch (KeeperException.ConnectionLossException e) {
                if (attempt >= retryLimit) {
                    throw e;
                }
                log.info("ZooKeeper connection lost, retry {} of {}", attempt + 1, retryLimit);
                Thread.sleep(RETRY_DELAY_MILLIS);
            }
        }
    }

    @Override
    public Stat exists(String path, Watcher watcher) throws KeeperException, InterruptedException {
        return retry(() -> super.exists(path, watcher));
    }

    @Override
    public List<String> getChildren(String path, Watcher watcher) throws KeeperException, InterruptedException {
        return retry(() -> super.getChildren(path, watcher));
    }

    @Override
    public byte[] getData(String path, Watcher watcher, Stat stat) throws KeeperException, InterruptedException {
        return retry(() -> super.getData(path, watcher, stat));
    }
}
