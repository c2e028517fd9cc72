package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;

/**
 * Stand-in for the residents' API server, which commands the gates themselves and can't be had
 * here. Loopback only. POST /portones/{clave}/abrir with "Authorization: Bearer TOKEN" opens the
 * gate "entrada" or "salida", prints so, and answers 200; another token gets 401 and an unknown
 * gate 422. Run: java stubs/GateServer.java PORT TOKEN
 */
public final class GateServer {
  private static final Set<String> GATES = Set.of("entrada", "salida");

  private GateServer() {}

  /** Starts the server on the loopback port (0 picks a free one); stop it with stop(0). */
  public static HttpServer start(int port, String token) throws IOException {
    HttpServer server = HttpServer.create(
        new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/portones/", exchange -> {
      // "/portones/{clave}/abrir" splits into "", "portones", clave, "abrir".
      String[] parts = exchange.getRequestURI().getPath().split("/");
      exchange.getRequestBody().readAllBytes();
      if (!"POST".equals(exchange.getRequestMethod()) || parts.length != 4
          || !"abrir".equals(parts[3])) {
        answer(exchange, 404, "{}");
      } else if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
        answer(exchange, 401, "{}");
      } else if (!GATES.contains(parts[2])) {
        answer(exchange, 422, "{\"errors\":{\"clave\":[\"No existe\"]}}");
      } else {
        System.out.println("Portón " + parts[2] + " abierto");
        answer(exchange, 200, "{}");
      }
    });
    server.start();
    return server;
  }

  private static void answer(HttpExchange exchange, int code, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(code, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  public static void main(String[] args) throws IOException {
    start(Integer.parseInt(args[0]), args[1]);
    System.out.println("GateServer on http://127.0.0.1:" + args[0]);
  }
}
