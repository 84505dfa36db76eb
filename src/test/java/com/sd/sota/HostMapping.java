package com.sd.sota;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Sends https requests to the app's hosts (api.example, app-site.example) to http://127.0.0.1 on
 * the port held in the system property "standin.port", with the same path and query; plain http to
 * them is not mapped. The factory is installed once
 * per JVM; a later call only changes the port.
 */
public final class HostMapping {

    public static synchronized void install(int port) throws IOException {
        System.setProperty("standin.port", String.valueOf(port));
        if (System.getProperty("standin.mapped") != null) {
            return;
        }
        // Saved before the factory is installed, so they keep the JDK's own handlers.
        final URL http = new URL("http://localhost/");
        final URL https = new URL("https://localhost/");
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("http") && !protocol.equals("https") ? null
                : new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL u) throws IOException {
                        if (protocol.equals("https") && (u.getHost().equals("api.example") || u.getHost().equals("app-site.example"))) {
                            return new URL(http, "http://127.0.0.1:" + System.getProperty("standin.port") + u.getFile())
                                    .openConnection();
                        }
                        return new URL(protocol.equals("http") ? http : https, u.toExternalForm()).openConnection();
                    }
                });
        System.setProperty("standin.mapped", "true");
    }
}
