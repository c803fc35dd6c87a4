// Stand-in for the journal server (getDownloadLink), which cannot be had here: HTTPS on 127.0.0.1:3007, answering
// GET /getDownloadLink?path=... with a download link for that path. Its certificate, for journal-server.example, is
// stubs/journal-server.p12, given by the javax.net.ssl.keyStore setting; stubs/hosts points the name at this machine.
package journalserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

public class JournalServer {

    public static HttpsServer start() throws IOException, GeneralSecurityException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 3007), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/getDownloadLink", exchange -> {
            String path = "";
            for (String param : exchange.getRequestURI().getRawQuery().split("&")) {
                if (param.startsWith("path=")) {
                    path = param.substring("path=".length());
                }
            }
            byte[] body = ("https://journal-server.example:3007/files/" + path + "\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
