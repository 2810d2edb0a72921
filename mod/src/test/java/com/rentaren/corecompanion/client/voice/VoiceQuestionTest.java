/*
 * Drives the voice question inside a running game host. keyV opens and closes a socket to get a
 * port with no listener, then presses V with voice input off and then on, and checks the disabled
 * message, the listening prompt and a later failure report. transcript serves a fixed JSON reply
 * from a local HTTP server and transcribes a second of silent WAV through it. It then sends the
 * trimmed text as a VoiceAskPayload and checks the action bar line and the companion's reply.
 * Finally it sends a blank question and then a question with voice input turned off. Both
 * scenarios change settings through voice, which rebuilds the current config.
 */
package com.rentaren.corecompanion.client.voice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.InHost;
import com.rentaren.corecompanion.config.CoreCompanionConfig;
import com.rentaren.corecompanion.network.VoiceAskPayload;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

import org.junit.jupiter.api.Test;

/**
 * Job 8: the voice question (key V). There is no microphone here: pressing V starts listening and reports the missing device.
 * What a speech-to-text server makes of a recording, sent as the client sends a transcript, goes on into the chat flow.
 */
class VoiceQuestionTest {
    @Test
    void pressingVListensAndReportsTheMissingMicrophone() throws Throwable {
        // InHost.run is given this class and the name of the static scenario method that takes the
        // host.
        InHost.run(VoiceQuestionTest.class, "keyV");
    }

    @Test
    void aTranscriptFromTheSpeechServerReachesTheChatFlow() throws Throwable {
        InHost.run(VoiceQuestionTest.class, "transcript");
    }

    private static void voice(boolean enabled, String url) {
        // Builds from the current config, so other settings carry over. The capture time is fixed
        // at 3 seconds, and the listening prompt in keyV repeats that number.
        CoreCompanionMod.applyConfig(CoreCompanionMod.config().toBuilder().voiceInput(enabled).voiceCaptureSeconds(3)
            .speechToTextMode("server").speechToTextUrl(url).buildSanitized());
    }

    static void keyV(InHost host) throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        voice(false, "http://127.0.0.1:" + closedPort + "/inference");
        // With voice input off, the key press gets only the disabled message, even though a URL is
        // set.
        assertTrue(host.type("!key V").contains("CoreCompanion voice input is disabled in config."));

        voice(true, "http://127.0.0.1:" + closedPort + "/inference");
        // The prompt shows the 3 seconds set by voice. The failure report comes later, so the next
        // line waits for it instead of reading this reply.
        assertTrue(host.type("!key V").contains("Listening for 3s. Press V again to send early."));
        assertTrue(host.await("Voice input failed: ").contains("Voice input failed: "));
    }

    static void transcript(InHost host) throws Exception {
        if (host.companion() == null) {
            host.type("/corecompanion spawn");
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/inference", exchange -> {
            exchange.getRequestBody().readAllBytes();
            // The text is padded with spaces, and the assertion below expects it back trimmed.
            byte[] reply = "{\"text\": \"  what a nice day \"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            voice(true, "http://127.0.0.1:" + server.getAddress().getPort() + "/inference");
            // A second of silence in the microphone recorder's format.
            AudioFormat format = new AudioFormat(16000f, 16, 1, true, false);
            ByteArrayOutputStream wav = new ByteArrayOutputStream();
            // 32000 zero bytes make 16000 frames of 2 bytes each: one second of mono 16-bit audio
            // at 16000 Hz.
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[32000]), format, 16000), AudioFileFormat.Type.WAVE, wav);
            // Reads the config that voice just applied, so the request goes to this server's port.
            String transcript = LocalSpeechToTextClient.transcribe(CoreCompanionMod.config(), wav.toByteArray());
            assertEquals("what a nice day", transcript);

            // Sends the transcript the way the client does. What the server side shows is then
            // read from the host output.
            ClientPlayNetworking.send(new VoiceAskPayload(transcript));
            String shown = host.await("Companion: ");
            assertTrue(shown.contains("[action bar] Voice heard: what a nice day"), shown);
            // The LLM stand-in answers from the user message it was sent.
            assertTrue(shown.lines().anyMatch(line -> line.startsWith("Companion: ") && line.contains("what a nice day")), shown);
        } finally {
            // Stopping in finally frees the server's port even when an assertion above fails.
            server.stop(0);
        }

        // The server side: nothing heard, or voice input turned off.
        ClientPlayNetworking.send(new VoiceAskPayload("   "));
        // The blank text reaches the server side. One tick lets its reply through, and whitespace
        // alone counts as nothing heard.
        assertTrue(host.type("!tick 1").contains("CoreCompanion did not hear any speech."));
        // Turns voice input off and puts back the default URL. The question sent next is then
        // refused on the server side, although the client sent it.
        voice(false, CoreCompanionConfig.defaults().speechToTextUrl());
        ClientPlayNetworking.send(new VoiceAskPayload("are you there"));
        assertTrue(host.type("!tick 1").contains("CoreCompanion voice input is disabled in config."));
    }
}
