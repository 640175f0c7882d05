/*
 * Holds a ZooKeeper connect string and cluster name; ZooKeeperManager uses the connect string for
 * production connections, and the cluster name picks the session agent path. Instances come from
 * the builder, whose setters return the builder for chaining, since the constructor is
 * package-private.
 */
package com.calvonor.norway.accesshelper;

public class ZooKeeperInfo {
    private String connect;
    private String clusterName;

    ZooKeeperInfo(final String connect, final String clusterName) {
        this.connect = connect;
        this.clusterName = clusterName;
    }

    public static ZooKeeperInfoBuilder builder() {return new ZooKeeperInfoBuilder();}

    public String getConnect() {
        return connect;
    }

    public String getClusterName() {
        return clusterName;
    }

    public static class ZooKeeperInfoBuilder {
        private String connect;
        private String clusterName;
        ZooKeeperInfoBuilder() {}

        public ZooKeeperInfo.ZooKeeperInfoBuilder connect(final String connect) {
            this.connect = connect;
            return this;
        }

        public ZooKeeperInfo.ZooKeeperInfoBuilder clusterName(final String clusterName) {
            this.clusterName = clusterName;
            return this;
        }

        /**
         * Fields left unset stay null in the built object.
         */
        public ZooKeeperInfo build() {return new ZooKeeperInfo(connect, clusterName);}

        @Override
        public String toString() {return "ZooKeeperInfo.ZooKeeperInfoBuilder(connect=" + connect + ", clusterName=" + clusterName + ")";}
    }
}
