/*
 * Checks that a server-mode transcription sent to a local port with no listener fails, and that
 * the innermost cause of that failure is a connection error.
 */
package com.rentaren.corecompanion.client.voice;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentaren.corecompanion.config.CoreCompanionConfig;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.nio.channels.ClosedChannelException;

import org.junit.jupiter.api.Test;

/** The speech-to-text client's failure when nothing listens. (A transcript through the voice flow: VoiceQuestionTest.) */
class LocalSpeechToTextClientTest {
    private static CoreCompanionConfig serverMode(String url) {
        // Starts from the defaults and changes only the speech-to-text mode and URL, so the client
        // sees no other test settings.
        return CoreCompanionConfig.defaults().toBuilder().speechToTextMode("server").speechToTextUrl(url).buildSanitized();
    }

    @Test
    void nothingListeningFailsWithAConnectError() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port, and closing the socket at once leaves
        // that port with nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        CoreCompanionConfig config = serverMode("http://127.0.0.1:" + port + "/inference");
        // Any exception type is accepted here, because the check below looks only at the root
        // cause.
        Exception error = assertThrows(Exception.class, () -> LocalSpeechToTextClient.transcribe(config, new byte[44]));
        // The loop follows getCause to the innermost throwable, so the check holds however many
        // layers wrap the connect failure.
        Throwable root = error;
        while (root.getCause() != null) root = root.getCause();
        // VoiceInputController turns either of these into "could not reach speech-to-text at <url>".
        assertTrue(root instanceof ConnectException || root instanceof ClosedChannelException, root.toString());
    }
}
