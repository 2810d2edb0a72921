/*
 * Checks that the debug commands and the path-backend action exist only while a debug option is
 * on, what they report once they do, and the cat-expression command. Both tests run inside the
 * host; spawned reuses a companion left by an earlier scenario, and debugOptions rebuilds the
 * config with prompt dumps set as asked and fixed navigation flags, then applies it. Each scenario
 * applies the config before typing commands, because the commands it types are only accepted once
 * the config has turned them on.
 */
package com.rentaren.corecompanion.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.InHost;
import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.entity.CompanionExpression;
import com.rentaren.corecompanion.ollama.PromptDebugDumper;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Job 37: the debug commands (there only with a debug option on), expressions, and the action list and path backend. */
class DebugToolsTest {
    @Test
    void debugCommandsOpenWithADebugOptionAndReport() throws Throwable {
        InHost.run(DebugToolsTest.class, "debug");
    }

    @Test
    void anExpressionNeedsCatFeaturesAndAKnownState() throws Throwable {
        InHost.run(DebugToolsTest.class, "expression");
    }

    /**
     * Spawns only when the host has none yet, so a scenario that runs after another in the same
     * host reuses her.
     */
    private static CompanionEntity spawned(InHost host) {
        if (host.companion() == null) {
            host.type("/corecompanion spawn");
        }
        return host.companion();
    }

    /**
     * The navigation flags are the same on every call, so only the prompt-dump flag differs
     * between the off and on states.
     */
    private static void debugOptions(boolean promptDumps) {
        CoreCompanionMod.applyConfig(CoreCompanionMod.config().withPromptDebugDumps(promptDumps).withBaritoneNavigationOptions(true, true, false));
    }

    static void debug(InHost host) throws Exception {
        CompanionEntity companion = spawned(host);
        debugOptions(false);
        // With the dump flag off, both command roots are unknown to the parser.
        assertTrue(host.type("/corecompanion debug").contains("Unknown or incomplete command"));
        assertTrue(host.type("/corecompanion action backend").contains("Unknown or incomplete command"));

        debugOptions(true);
        // The reply names the dump directory, and the next steps read files from there.
        assertTrue(host.type("/corecompanion debug prompts").contains(PromptDebugDumper.debugDirectory().toString()));
        host.type("tell me about the weather");
        // Polls up to 2000 for the request file, because the chat request is written after the
        // typed message is handled, not during the same call.
        assertTrue(host.until(() -> Files.exists(PromptDebugDumper.debugDirectory().resolve("latest_ollama_request.json")), 2000));
        assertTrue(Files.readString(PromptDebugDumper.debugDirectory().resolve("last_chat_prompt.txt")).contains("tell me about the weather"));

        // Once the command is open, it names vanilla companion navigation as the path backend in
        // this setup.
        assertTrue(host.type("/corecompanion action backend").contains("Path backend: vanilla-companion-navigation"));
        String actions = host.type("/corecompanion action commands");
        assertTrue(actions.contains("Allowed companion actions:") && actions.contains("- build_template <name> <x> <y> <z>"), actions);
        // Both toggles are typed in one call; the asserts then read her state directly, so they
        // show that the commands took effect.
        host.type("/corecompanion debug smoothlook false", "/corecompanion debug assist climbUp false");
        assertFalse(companion.isSmoothLookEnabled());
        assertFalse(companion.isAssistClimbUp());

        // A one-second record samples each of the 20 ticks the typed line runs, then reports.
        String record = host.type("/corecompanion debug handhold record 1");
        assertTrue(record.contains("Handhold debug record started for 1s.") && record.contains("Handhold debug finished: 1.0s samples=20"), record);
        // The record has already finished by the time stop is typed, so stop finds nothing
        // running.
        assertTrue(host.type("/corecompanion debug handhold stop").contains("No handhold debug watch or record is running."));
    }

    static void expression(InHost host) {
        CompanionEntity companion = spawned(host);
        debugOptions(true);
        // Starts from the config in use, which keeps the debug option set just above, turns cat
        // features off, and sanitizes the result before applying it.
        CoreCompanionMod.applyConfig(CoreCompanionMod.config().toBuilder().catFeatures(false).buildSanitized());
        CompanionExpression before = companion.getCatExpression();
        // With the features off, the command answers with a hint instead, and the next line shows
        // her expression is unchanged from the value read before.
        assertTrue(host.type("/corecompanion expression happy").contains("Turn on Cat Ears & Tail"));
        assertEquals(before, companion.getCatExpression());

        CoreCompanionMod.applyConfig(CoreCompanionMod.config().toBuilder().catFeatures(true).buildSanitized());
        // An unknown state name is refused with the list of accepted names; only a known name like
        // sad changes her expression.
        assertTrue(host.type("/corecompanion expression grumpy").contains("Use neutral, happy, sad, or alert."));
        assertTrue(host.type("/corecompanion expression sad").contains("Set Companion's ears and tail to sad."));
        assertEquals(CompanionExpression.SAD, companion.getCatExpression());
    }
}
