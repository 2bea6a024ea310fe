// Stand-in (stubs/) for the add-on sync server, whose address the app reads from the setting "kAddOnSyncServer"
// (the code names none): it listens on 127.0.0.1 only and serves the catalogue (AddOns.json) and the files its
// items name from the folder it is given, as they are there.
package com.obrivik.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class AddOnSyncStandIn {
    private final HttpServer server;

    public AddOnSyncStandIn(File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", exchange -> serve(exchange, folder));
        server.start();
    }

    /** The address that the setting "kAddOnSyncServer" takes. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private static void serve(HttpExchange exchange, File folder) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath().substring(1));
        boolean found = file.isFile() && file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
        byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
        exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
