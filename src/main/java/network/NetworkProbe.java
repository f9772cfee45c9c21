/*
 * Makes one uncached GET to the probe address and returns the raw HTTP status. The caller decides
 * which status means the internet is reachable.
 */
package network;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks that the internet answers: one GET to a generate_204 address, whose HTTP status is
 * returned. The system property devpool.probe.url points it elsewhere.
 */
public final class NetworkProbe {
    private NetworkProbe() {
    }

    public static int probe() throws IOException {
        String address = System.getProperty("devpool.probe.url", "https://connectivitycheck.gstatic.com/generate_204");
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        // A redirect comes back as its own 3xx status instead of being followed, so the status is
        // the first server's answer.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        try {
            return connection.getResponseCode();
        } finally {
            // Runs even when getResponseCode throws. An attempt that takes up to 5 s to connect
            // and 5 s to read still releases the connection.
            connection.disconnect();
        }
    }
}
