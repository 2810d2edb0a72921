package com.rentaren.corecompanion.client.voice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentaren.corecompanion.config.CoreCompanionConfig;
import com.sun.net.httpserver.HttpServer;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.ClosedChannelException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class LocalSpeechToTextClientTest {
    private static CoreCompanionConfig serverMode(String url) {
        return CoreCompanionConfig.defaults().toBuilder().speechToTextMode("server").speechToTextUrl(url).buildSanitized();
    }

    @Test
    void serverModePostsTheWavAndReturnsTheText() throws Exception {
        AtomicReference<String> body = new AtomicReference<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/inference", exchange -> {
            body.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            byte[] reply = "{\"text\":\" follow me \"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/inference";
            assertEquals("follow me", LocalSpeechToTextClient.transcribe(serverMode(url), "RIFFwave".getBytes(StandardCharsets.ISO_8859_1)));
            assertTrue(body.get().contains("name=\"file\"") && body.get().contains("RIFFwave"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void nothingListeningFailsWithAConnectError() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        CoreCompanionConfig config = serverMode("http://127.0.0.1:" + port + "/inference");
        Exception error = assertThrows(Exception.class, () -> LocalSpeechToTextClient.transcribe(config, new byte[44]));
        Throwable root = error;
        while (root.getCause() != null) root = root.getCause();
        // VoiceInputController turns either of these into "could not reach speech-to-text at <url>".
        assertTrue(root instanceof ConnectException || root instanceof ClosedChannelException, root.toString());
    }
}
