package com.rentaren.corecompanion.ollama;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks at a machine's hardware and recommends the bundled LLM tier.
 *
 * <p>The decision logic ({@link #chooseFor}) is kept separate from detection. On macOS it reads
 * total memory from {@code sysctl}; elsewhere it reads VRAM from {@code nvidia-smi}. If that fails
 * it falls back to total system RAM via {@code OperatingSystemMXBean}, and if that fails too it
 * returns the "balanced" tier.
 */
public final class HardwareModelSelector {
    /**
     * Tier thresholds in MiB, applied to the budget after headroom is subtracted, not to raw
     * memory.
     */
    static final long LOW_MAX_BUDGET_MIB = 6 * 1024;
    static final long HIGH_MIN_BUDGET_MIB = 28 * 1024;
    private static final long UNIFIED_HEADROOM_MIB = 8 * 1024;
    private static final long GPU_GAME_RESERVE_MIB = 3 * 1024;
    private static final long MIB = 1024L * 1024L;
    private static final long GIB = 1024L * 1024L * 1024L;
    private static final int DETECT_TIMEOUT_SECONDS = 3;

    /**
     * A single daemon thread means detections run one at a time and a stuck command cannot keep
     * the JVM alive.
     */
    private static final ExecutorService DETECT_EXECUTOR = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "core-companion-hw-detect");
        thread.setDaemon(true);
        return thread;
    });

    private HardwareModelSelector() {
    }

    /** The model to use, plus plain-English copy to show the player. */
    public record Selection(String model, int gigabytes, String tier, String blurb, boolean detected) {
    }

    /** Runs detection on a background daemon thread and completes with the recommendation. */
    public static CompletableFuture<Selection> detectAsync() {
        return CompletableFuture.supplyAsync(HardwareModelSelector::detect, DETECT_EXECUTOR);
    }

    /** Synchronous detection; it may block on external commands, so it belongs on a worker thread. */
    static Selection detect() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("mac")) {
            // On macOS, sysctl reports bytes, while nvidia-smi below reports MiB, which is why
            // each result is converted differently.
            long bytes = runForLong("sysctl", "-n", "hw.memsize");
            if (bytes > 0) {
                // Unified memory is shared by the GPU and the OS, so the OS headroom is
                // subtracted. For example, 16 GiB gives 16384 - 8192 = 8192 MiB, which lands on
                // the balanced tier.
                return chooseFor(unifiedBudgetMib(bytes), gigabytesOf(bytes), true, true);
            }
        } else {
            long vramMib = runForLong("nvidia-smi", "--query-gpu=memory.total", "--format=csv,noheader,nounits");
            if (vramMib > 0) {
                // For example, a 24 GiB card gives 24576 - 3072 = 21504 MiB, which is under the
                // 28672 MiB cut-off, so the result is balanced.
                return chooseFor(vramBudgetMib(vramMib), gigabytesOf(vramMib * MIB), true, true);
            }
        }

        long ramBytes = systemRamBytes();
        if (ramBytes > 0) {
            // Only system RAM is known here, so the largest tier is never offered.
            return chooseFor(unifiedBudgetMib(ramBytes), gigabytesOf(ramBytes), true, false);
        }

        // This is reached when every probe failed. detected is false and gigabytes is 0 so that
        // callers can tell it is a guess.
        return new Selection("dolphin3", 0, "balanced", balancedBlurb(), false);
    }

    // --- Decision logic ---

    /** VRAM left for the model after reserving headroom for the game's own renderer. */
    static long vramBudgetMib(long vramMib) {
        // The result can be zero or negative on small cards, which chooseFor maps to the
        // lightweight tier.
        return vramMib - GPU_GAME_RESERVE_MIB;
    }

    /** Memory budget: total memory minus headroom for the OS. */
    static long unifiedBudgetMib(long totalBytes) {
        return (totalBytes / MIB) - UNIFIED_HEADROOM_MIB;
    }

    /**
     * Maps an inference memory budget (MiB) to a tier. {@code allowHigh} gates the
     * dolphin-mixtral tier: when it is {@code false} the result is capped at "balanced".
     */
    static Selection chooseFor(long budgetMib, int detectedGigabytes, boolean detected, boolean allowHigh) {
        // Checked first, so a negative budget from subtracting headroom also selects lightweight.
        if (budgetMib < LOW_MAX_BUDGET_MIB) {
            return new Selection(
                    "dolphin-phi",
                    detectedGigabytes,
                    "lightweight",
                    "It's the lightweight model \u2014 quick, but it keeps replies simple and can be hit-or-miss."
                            + " More memory would unlock a smarter one.",
                    detected);
        }
        if (allowHigh && budgetMib >= HIGH_MIN_BUDGET_MIB) {
            return new Selection(
                    "dolphin-mixtral",
                    detectedGigabytes,
                    "largest",
                    "It's the largest, most capable model \u2014 a big one-time download, but the smartest she gets.",
                    detected);
        }
        return new Selection("dolphin3", detectedGigabytes, "balanced", balancedBlurb(), detected);
    }

    private static String balancedBlurb() {
        return "It's the balanced model \u2014 a solid all-rounder for most machines.";
    }

    // --- Parsing ---

    /** First run of digits in {@code text} as a long, or {@code -1} if none/unparseable. */
    static long parseFirstLong(String text) {
        if (text == null) {
            return -1L;
        }
        // Only the first digit run is read, so output like "8192 MiB" yields 8192. A number too
        // large for a long gives -1 rather than throwing.
        Matcher matcher = Pattern.compile("\\d+").matcher(text);
        if (!matcher.find()) {
            return -1L;
        }
        try {
            return Long.parseLong(matcher.group());
        } catch (NumberFormatException overflow) {
            return -1L;
        }
    }

    private static int gigabytesOf(long bytes) {
        // Rounded to the nearest whole GiB for display. For example, 15.6 GiB becomes 16.
        return (int) Math.round(bytes / (double) GIB);
    }

    // --- Process / OS I/O ---

    /** Total physical memory in bytes via the extended platform bean, or {@code -1}. */
    private static long systemRamBytes() {
        try {
            OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
            // The total memory size is only available on the com.sun extension of the bean. Other
            // JVMs return -1 so that the caller falls back.
            if (!(bean instanceof com.sun.management.OperatingSystemMXBean sun)) {
                return -1L;
            }
            return sun.getTotalMemorySize();
        } catch (Throwable ignored) {
            return -1L;
        }
    }

    /** Runs a command and parses the first line of its output as a long, or {@code -1} on any failure. */
    private static long runForLong(String... command) {
        Process process = null;
        try {
            process = new ProcessBuilder(command).redirectErrorStream(false).start();

            String firstLine;
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                // The first line is read before waiting for the process, so the child is not
                // blocked on a full output pipe. If it never writes a line, readLine blocks before
                // the timeout applies.
                firstLine = reader.readLine();
            }

            if (!process.waitFor(DETECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return -1L;
            }
            if (process.exitValue() != 0) {
                return -1L;
            }
            return parseFirstLong(firstLine);
        } catch (IOException commandMissing) {
            return -1L;
        } catch (InterruptedException interrupted) {
            // The interrupt flag is restored so that the executor or caller can still see the
            // interruption.
            Thread.currentThread().interrupt();
            return -1L;
        } finally {
            // The finally block kills a child that is still running on any early exit or
            // exception.
            if (process != null && process.isAlive()) {
                process.destroyForcibly();
            }
        }
    }
}
