/*
 * Stand-in for the record pool's and Dropbox's servers, used by the tests and the start only
 * (never compiled into the app). This file: sends the app's fixed https addresses to the local
 * stand-in. https://HOST/PATH?QUERY opens http://127.0.0.1:PORT/HOST/PATH?QUERY, where PORT is the
 * System property "dorvano.standin.port" (written by StandInServer.start()). Maven Central's hosts
 * keep the JDK's own https handler, since Robolectric downloads android-all with java.net.URL.
 *
 * java.net.URL takes one stream handler factory per JVM, while each Robolectric sandbox class
 * loader has its own statics: the "installed" flag and the port therefore live in System
 * properties, and the handler reads the port on every connection.
 */
package com.dorvano.android.standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;

public final class HttpsRedirect {

    public static final String PORT_PROPERTY = "dorvano.standin.port";
    public static final String INSTALLED_PROPERTY = "dorvano.standin.installed";

    /** Hosts whose https connections are not redirected. */
    static final Set<String> PASS_THROUGH_HOSTS = Set.of("repo1.maven.org", "repo.maven.apache.org");

    private HttpsRedirect() {
    }

    /** Installs the https redirect once per JVM; later calls (from any class loader) do nothing. */
    public static void install() {
        // URL.class is shared by every sandbox class loader, so this lock is JVM-wide.
        synchronized (URL.class) {
            if (System.getProperty(INSTALLED_PROPERTY) != null) return;
            final URL jdkHttps;
            try {
                // Created before the factory exists, so it carries the JDK's own https handler;
                // new URL(jdkHttps, spec) inherits that handler.
                jdkHttps = new URL("https://repo1.maven.org/");
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            }
            try {
                URL.setURLStreamHandlerFactory(protocol ->
                        "https".equals(protocol) ? new RedirectingHandler(jdkHttps) : null);
            } catch (Error e) {
                throw new IllegalStateException("another URLStreamHandlerFactory is already installed", e);
            }
            System.setProperty(INSTALLED_PROPERTY, "true");
        }
    }

    /**
     * The local address for an https URL: "/" + host + path and query, with the characters that
     * java.net.URI (and so com.sun.net.httpserver) rejects percent-encoded.
     */
    static URL localUrl(URL u) throws IOException {
        String port = System.getProperty(PORT_PROPERTY);
        if (port == null) throw new IOException("stand-in server not started (no " + PORT_PROPERTY + ")");
        String file = u.getFile().isEmpty() ? "/" : u.getFile();
        return new URL("http", "127.0.0.1", Integer.parseInt(port),
                "/" + u.getHost().toLowerCase(Locale.ROOT) + encodeForUri(file));
    }

    /** Keeps URI-legal characters and existing %XX escapes; encodes the rest as UTF-8 %XX. */
    static String encodeForUri(String s) {
        StringBuilder sb = new StringBuilder();
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            boolean keep = (b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || "-._~!$&'()*+,;=:@/?".indexOf(b) >= 0;
            boolean escape = b == '%' && i + 2 < bytes.length && isHex(bytes[i + 1]) && isHex(bytes[i + 2]);
            if (keep || escape) sb.append((char) b);
            else sb.append('%').append(String.format("%02X", b));
        }
        return sb.toString();
    }

    private static boolean isHex(byte b) {
        return (b >= '0' && b <= '9') || (b >= 'a' && b <= 'f') || (b >= 'A' && b <= 'F');
    }

    private static final class RedirectingHandler extends URLStreamHandler {
        private final URL jdkHttps;

        RedirectingHandler(URL jdkHttps) {
            this.jdkHttps = jdkHttps;
        }

        private boolean passThrough(URL u) {
            return PASS_THROUGH_HOSTS.contains(u.getHost().toLowerCase(Locale.ROOT));
        }

        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            if (passThrough(u)) return new URL(jdkHttps, u.toExternalForm()).openConnection();
            return localUrl(u).openConnection(Proxy.NO_PROXY);
        }

        @Override
        protected URLConnection openConnection(URL u, Proxy p) throws IOException {
            if (passThrough(u)) return new URL(jdkHttps, u.toExternalForm()).openConnection(p);
            // the stand-in is always reached directly, whatever proxy the caller asked for
            return localUrl(u).openConnection(Proxy.NO_PROXY);
        }

        @Override
        protected int getDefaultPort() {
            return 443;
        }

        /** No DNS look-up for URL.equals/hashCode: the example hosts do not resolve. */
        @Override
        protected InetAddress getHostAddress(URL u) {
            return null;
        }
    }
}
