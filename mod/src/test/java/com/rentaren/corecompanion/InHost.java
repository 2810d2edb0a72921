package com.rentaren.corecompanion;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentaren.corecompanion.entity.CompanionEntity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import net.minecraft.class_1263;
import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2302;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

import standin.host.HostGame;
import standin.host.mixin.MixinLauncher;

/**
 * Runs a test's scenario in the host example, the way the game runs the mod: the test class is loaded again through
 * the host's Mixin class loader and its static scenario method gets a session on a started game. One game per JVM
 * (the mod keeps its state in statics); surefire gives each test class its own JVM.
 */
public final class InHost {
    /**
     * Statics belong to each copy of the class, so the session lives in the copy loaded by the
     * Mixin class loader. This copy's field stays null when run is called from a test.
     */
    private static InHost current;

    public final HostGame game;
    private final ByteArrayOutputStream buffer;
    /**
     * Length of buffer text already returned by output. Later calls return only text past it.
     */
    private int read;

    private InHost(HostGame game, ByteArrayOutputStream buffer) {
        this.game = game;
        this.buffer = buffer;
    }

    /** From a @Test method: runs {@code testClass.scenario(InHost)} inside the host. */
    public static void run(Class<?> testClass, String scenario) throws Throwable {
        ClassLoader loader = MixinLauncher.loader();
        // Loads this class through the host loader so the session and scenario parameter types are
        // the host's copies. The test loader's InHost would not match getDeclaredMethod.
        Class<?> session = Class.forName(InHost.class.getName(), true, loader);
        Object host = session.getMethod("session").invoke(null);
        Method method = Class.forName(testClass.getName(), true, loader).getDeclaredMethod(scenario, session);
        // Scenario methods may be private or package-private.
        method.setAccessible(true);
        try {
            method.invoke(null, host);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so the test reports the scenario's own assertion
            // failure.
            throw e.getCause();
        }
    }

    /** The game of this JVM, started on first use in a fresh run folder; ticks run as fast as they can. */
    public static synchronized InHost session() throws Exception {
        if (current == null) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Autoflush is on so text printed by the game is in the buffer when it is read.
            HostGame game = HostGame.start(runDir(), new PrintStream(buffer, true, StandardCharsets.UTF_8));
            game.realTime = false;
            current = new InHost(game, buffer);
        }
        return current;
    }

    /** The run folder of this JVM's game (fresh); a test may put config files in it before the game starts. */
    public static synchronized Path runDir() throws Exception {
        // A system property rather than a static, because both class loaders' copies of this class
        // must agree on one folder per JVM.
        if (System.getProperty("corecompanion.test.runDir") == null) {
            System.setProperty("corecompanion.test.runDir", Files.createTempDirectory("corecompanion-run").toString());
        }
        return Path.of(System.getProperty("corecompanion.test.runDir"));
    }

    /** Types each line as the player and returns what the player was shown since the last call. */
    public String type(String... lines) {
        for (String line : lines) {
            game.type(line);
        }
        return output();
    }

    /** Ticks (with short pauses, so replies from other threads arrive) until the condition holds; false on timeout. */
    public boolean until(BooleanSupplier condition, int maxTicks) {
        // The condition is checked before each tick, so no tick runs if it already holds.
        for (int i = 0; i < maxTicks && !condition.getAsBoolean(); i++) {
            game.tick(1);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return condition.getAsBoolean();
    }

    /** Ticks until the player was shown the text (at most about 10 s) and returns all shown since the last call. */
    public String await(String text) {
        // Captured before waiting, so only text printed after the last read can satisfy the wait.
        // 2000 ticks with 5 ms pauses is about 10 s plus tick time.
        int start = read;
        until(() -> buffer.toString(StandardCharsets.UTF_8).indexOf(text, start) >= 0, 2000);
        return output();
    }

    /** What the player was shown since the last call. */
    public String output() {
        String all = buffer.toString(StandardCharsets.UTF_8);
        String fresh = all.substring(read);
        read = all.length();
        return fresh;
    }

    /** Types the line and checks that the player was shown the expected text. */
    public void shows(String line, String expected) {
        String shown = type(line);
        // On failure the message is the full text that was shown.
        assertTrue(shown.contains(expected), shown);
    }

    /** A stack of the item with that id. */
    public static class_1799 stack(String id, int count) {
        return new class_1799(class_7923.field_41178.method_63535(class_2960.method_60654(id)), count);
    }

    /** How many items with that id the inventory holds. */
    public static int count(class_1263 inventory, String id) {
        int total = 0;
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            if (class_7923.field_41178.method_10221(inventory.method_5438(slot).method_7909()).equals(class_2960.method_60654(id))) {
                total += inventory.method_5438(slot).method_7947();
            }
        }
        return total;
    }

    /** Types the /summon line and returns the newest living entity of the class (the one it summoned). */
    public <T extends class_1297> T summon(String line, Class<T> type) {
        type(line);
        T found = null;
        // Keeps the last living match in the world's iteration order.
        for (class_1297 entity : game.world.method_27909()) {
            if (type.isInstance(entity) && entity.method_5805()) {
                found = type.cast(entity);
            }
        }
        return found;
    }

    /** Grows wheat as the player does, at (x, 64, z): the ground below tilled with a hoe and seeds planted, then bone
     *  meal until it is ripe when asked; returns the crop's position. */
    public class_2338 crop(int x, int z, boolean ripe) {
        String ground = x + " 63 " + z;
        // The hoe and the seeds both target the ground block at y 63, and the crop then stands at
        // y 64.
        type("!hold minecraft:wooden_hoe", "!place " + ground, "!hold minecraft:wheat_seeds", "!place " + ground);
        class_2338 crop = new class_2338(x, 64, z);
        while (ripe && !((class_2302) class_2246.field_10293).method_9825(game.world.method_8320(crop))) {
            type("!hold minecraft:bone_meal", "!place " + x + " 64 " + z);
        }
        return crop;
    }

    /** The companion nearest the player, or null. */
    public CompanionEntity companion() {
        CompanionEntity nearest = null;
        for (Object entity : game.world.method_27909()) {
            // The strict comparison keeps the first companion found when two are equally near.
            if (entity instanceof CompanionEntity companion && companion.method_5805()
                && (nearest == null || companion.method_5858(game.player) < nearest.method_5858(game.player))) {
                nearest = companion;
            }
        }
        return nearest;
    }
}
