// Stand-in for the 52North WPS server's WPSConfig: only the members that this project calls.
// The server's host name and port come from the system properties wps.hostname and wps.hostport.
package org.n52.wps.commons;

public class WPSConfig {

    private static final WPSConfig INSTANCE = new WPSConfig();

    public static WPSConfig getInstance() {
        return INSTANCE;
    }

    public WPSConfig getWPSConfig() {
        return this;
    }

    public Server getServer() {
        return new Server();
    }

    public static class Server {

        public String getHostname() {
            return System.getProperty("wps.hostname", "localhost");
        }

        public String getHostport() {
            return System.getProperty("wps.hostport", "8080");
        }
    }
}
