package com.rentaren.corecompanion.client.voice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rentaren.corecompanion.InHost;
import com.rentaren.corecompanion.Loopback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;

/**
 * Job 9: a companion line the server sends is spoken on the client through the configured TTS provider. The OpenAI
 * speech endpoint is the test's loopback server (openAiBaseUrl); the speakers are a device this machine lacks, so
 * the line ends at the WAV the client got back. ElevenLabs has a fixed outside URL and is never called here.
 */
class SpokenRepliesTest {
    /**
     * One loopback server is shared by both tests. start() creates it only once.
     */
    private static Loopback speech;

    @Test
    void aChatReplyIsSpokenThroughOpenAiSpeech() throws Throwable {
        InHost.run(SpokenRepliesTest.class, "openAi");
    }

    @Test
    void nothingIsSentWhenSpeechIsOffOrHasNoKey() throws Throwable {
        InHost.run(SpokenRepliesTest.class, "offOrNoKey");
    }

    static void openAi(InHost host) throws Exception {
        start(host);
        // The base URL ends in /v1, so the request path below is /v1/audio/speech.
        Loopback.configure("core_companion_providers.json", "ttsProvider", "openai", "openAiBaseUrl", speech.url() + "/v1",
            "openAiApiKey", "test-key", "openAiTtsVoice", "nova");
        host.type("/corecompanion reload");
        int before = speech.requests.size();
        host.type("hello there");
        host.await("Companion: You said hello there.");
        assertTrue(host.until(() -> speech.requests.size() > before, 400));
        Loopback.Request request = speech.requests.get(before);
        assertEquals("/v1/audio/speech", request.path());
        assertEquals("Bearer test-key", request.authorization());
        JsonObject body = JsonParser.parseString(request.body()).getAsJsonObject();
        assertEquals("You said hello there.", body.get("input").getAsString());
        assertEquals("nova", body.get("voice").getAsString());
        // No TTS model is configured here, so the one sent is the client's own choice.
        assertEquals("gpt-4o-mini-tts", body.get("model").getAsString());
        assertEquals("wav", body.get("response_format").getAsString());
    }

    static void offOrNoKey(InHost host) throws Exception {
        start(host);
        for (Object[] settings : new Object[][] {
            {"ttsProvider", "off", "openAiApiKey", "test-key"},
            {"ttsProvider", "openai", "openAiApiKey", ""},
            {"ttsProvider", "elevenlabs", "elevenLabsApiKey", ""}}) {
            Loopback.configure("core_companion_providers.json", settings);
            // The base URL is set every round, so any request made by mistake would reach the
            // loopback and be counted.
            Loopback.configure("core_companion_providers.json", "openAiBaseUrl", speech.url() + "/v1");
            host.type("/corecompanion reload");
            // The server is shared and keeps its earlier requests, so only requests after this
            // count are compared.
            int before = speech.requests.size();
            pause();
            // settings[1] makes each round's message unique, so await matches this round's reply.
            host.type("say something " + settings[1]);
            host.await("Companion: You said say something " + settings[1]);
            // A speech request would come after the reply, so this waits a fixed time before
            // counting.
            host.until(() -> false, 100);
            assertEquals(before, speech.requests.size(), String.valueOf(settings[1]));
        }
    }

    /**
     * This is synchronized so that only one loopback server is ever created.
     */
    private static synchronized void start(InHost host) throws IOException {
        if (speech == null) {
            byte[] wav = silentWav();
            speech = new Loopback(request -> new Loopback.Answer(200, wav));
        }
        if (host.companion() == null) {
            host.type("/corecompanion spawn");
        }
        pause();
    }

    /** A tenth of a second of silence as a WAV file. */
    private static byte[] silentWav() throws IOException {
        // At 16 kHz, 16-bit mono, 3200 bytes are 1600 frames of 2 bytes each, which is a tenth of
        // a second.
        AudioFormat format = new AudioFormat(16000, 16, 1, true, false);
        byte[] pcm = new byte[3200];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream length is given in frames: 3200 / 2 = 1600.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length / 2), AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }

    /** Chat requests are spaced by the mod (1.5 s between two model requests of a player). */
    private static void pause() {
        try {
            // 1600 ms is more than the 1.5 s spacing the mod requires.
            Thread.sleep(1600);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
