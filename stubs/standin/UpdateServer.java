package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * Stand-in for the game's update server: serves one APK over HTTP on this machine (127.0.0.1,
 * a free port); any other path gets 404.
 */
public final class UpdateServer implements AutoCloseable {
  private final HttpServer server;

  public UpdateServer(String path, byte[] apk) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext(path, exchange -> {
      exchange.sendResponseHeaders(200, apk.length);
      try (OutputStream body = exchange.getResponseBody()) {
        body.write(apk);
      }
    });
    server.start();
  }

  /** The URL of a path on this server. */
  public String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
