// Stand-in for the app's release server (https://updates.example/ and www.updates.example), which
// can't be had here: a small HTTPS file server on 127.0.0.1 that serves one folder with the
// certificate in stubs/server/updates.example.p12. The test JVM's hosts file points both names at
// 127.0.0.1, and its trust store is that certificate.
// Start by hand: java stubs/server/releaseserver/ReleaseServer.java FOLDER [PORT]
package releaseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ReleaseServer implements AutoCloseable {
  private final HttpsServer server;

  public ReleaseServer(Path root, int port) throws Exception {
    char[] password = "changeit".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream(
        System.getProperty("releaseserver.keystore", "stubs/server/updates.example.p12"))) {
      keys.load(input, password);
    }
    KeyManagerFactory factory = KeyManagerFactory.getInstance(
        KeyManagerFactory.getDefaultAlgorithm());
    factory.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(factory.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 16);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    Path base = root.toAbsolutePath().normalize();
    server.createContext("/", exchange -> {
      try (exchange) {
        String path = exchange.getRequestURI().getPath();
        Path file = base.resolve(path.substring(1)).normalize();
        if (!file.startsWith(base) || !"GET".equals(exchange.getRequestMethod())) {
          send(exchange, 404, null);
        } else if (Files.isDirectory(file) && !path.endsWith("/")) {
          // Like common file servers: a folder without its slash is redirected to it.
          exchange.getResponseHeaders().set("Location", path + "/");
          send(exchange, 301, null);
        } else if (Files.isDirectory(file)) {
          send(exchange, Files.isRegularFile(file.resolve("index.html")) ? 200 : 404,
               file.resolve("index.html"));
        } else {
          send(exchange, Files.isRegularFile(file) ? 200 : 404, file);
        }
      }
    });
    server.start();
  }

  private static void send(HttpExchange exchange, int status, Path file) throws java.io.IOException {
    if (status != 200) {
      exchange.sendResponseHeaders(status, -1);
      return;
    }
    exchange.sendResponseHeaders(200, Files.size(file));
    try (OutputStream output = exchange.getResponseBody()) {
      Files.copy(file, output);
    }
  }

  @Override
  public void close() {
    server.stop(0);
  }

  public static void main(String[] args) throws Exception {
    new ReleaseServer(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 443);
    System.out.println("Serving " + args[0] + " on https://127.0.0.1:"
                       + (args.length > 1 ? args[1] : "443"));
  }
}
