package com.rentaren.corecompanion;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import net.fabricmc.loader.api.FabricLoader;

/**
 * A test's own small HTTP server on 127.0.0.1 (an LLM or speech service that answers as the test says), and the
 * edit of a config file the player would make before {@code /corecompanion reload}.
 */
public final class Loopback implements AutoCloseable {
    /** A request as it arrived: path, headers and body. */
    public record Request(String path, String authorization, String body) {
        /** The texts of the request's chat messages, one after another (none for other requests). */
        public String messages() {
            // Each message's content is followed by a newline, so two messages "a" and "b" give
            // "a\nb\n". The body must be a JSON object.
            StringBuilder text = new StringBuilder();
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            (json.has("messages") ? json.getAsJsonArray("messages") : new JsonArray())
                .forEach(message -> text.append(message.getAsJsonObject().get("content").getAsString()).append('\n'));
            return text.toString();
        }
    }

    /** An answer: HTTP status and body bytes. */
    public record Answer(int status, byte[] body) {
        public static Answer json(String json) {
            return new Answer(200, json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * A copy-on-write list, because the server's handler thread adds requests while the test
     * thread reads them.
     */
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public Loopback(Function<Request, Answer> answers) throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back. The server binds only
        // to the loopback address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Closing the exchange ends the response, so the client sees the reply as complete.
            try (exchange) {
                Request request = new Request(exchange.getRequestURI().getPath(),
                    exchange.getRequestHeaders().getFirst("Authorization"),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                // The request is recorded before the answer function runs, so it is kept even if
                // that function throws.
                requests.add(request);
                Answer answer = answers.apply(request);
                // A length of -1 means no body. A length of 0 would mean a chunked body of unknown
                // length, so an empty answer must use -1.
                exchange.sendResponseHeaders(answer.status(), answer.body().length == 0 ? -1 : answer.body().length);
                exchange.getResponseBody().write(answer.body());
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        // Stops at once, without waiting for exchanges still in progress.
        server.stop(0);
    }

    /** An Ollama /api/chat reply whose message says {@code content}. */
    public static Answer ollamaChat(String content) {
        // The reply reads {"message":{"role":"assistant","content":...},"done":true}, and done
        // marks it as the final reply.
        JsonObject message = new JsonObject();
        message.addProperty("role", "assistant");
        message.addProperty("content", content);
        JsonObject reply = new JsonObject();
        reply.add("message", message);
        reply.addProperty("done", true);
        return Answer.json(reply.toString());
    }

    /** Sets settings in a config file of the run (as the player edits it); {@code /corecompanion reload} reads it. */
    public static void configure(String file, Object... keysAndValues) throws IOException {
        Path path = FabricLoader.getInstance().getConfigDir().resolve(file);
        // Keys that are not passed keep their values from the file. A missing file starts as an
        // empty object.
        JsonObject json = Files.exists(path) ? JsonParser.parseString(Files.readString(path)).getAsJsonObject() : new JsonObject();
        // Arguments come in key, value pairs. For example, ("a.json", "on", true, "model", "m")
        // sets two keys. An odd count throws on the missing value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = (String) keysAndValues[i];
            Object value = keysAndValues[i + 1];
            // Booleans and numbers keep their JSON type. Any other value is cast to String and
            // throws if it is not one.
            if (value instanceof Boolean flag) {
                json.addProperty(key, flag);
            } else if (value instanceof Number number) {
                json.addProperty(key, number);
            } else {
                json.addProperty(key, (String) value);
            }
        }
        // The whole file is rewritten, pretty-printed.
        Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(json));
    }
}
