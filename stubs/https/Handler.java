/*
 * Stand-in transport for runs against stubs/ConfigServer.java, which speaks plain HTTP on this machine.
 * With -Djava.protocol.handler.pkgs=stubs each https URL is asked of http://127.0.0.1:PORT, same path and query,
 * PORT being the system property config.server.port.
 */
package stubs.https;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        return new URL("http", "127.0.0.1", Integer.getInteger("config.server.port"), url.getFile()).openConnection();
    }
}
