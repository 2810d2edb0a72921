/*
 * Decides whether an exception means the AI backend could not be reached, and if so sends the
 * player a multi-line setup guide in chat, at most once per five minutes for each player UUID.
 * isUnreachable walks the cause chain, testing exception types and message phrases.
 * notifyIfUnreachable combines that test with show, which applies the cooldown and then sends
 * either an Ollama install guide or a shorter notice for an OpenAI-compatible endpoint, depending
 * on the LLM config. The step, link and copyable helpers build styled chat pieces with click and
 * hover actions, and clearForPlayer drops a player's cooldown entry so the next show call sends
 * the guide again.
 */
package com.rentaren.corecompanion.ollama;

import com.rentaren.corecompanion.CoreCompanionMod;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpConnectTimeoutException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.UnresolvedAddressException;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_3222;

/**
 * Explains how to get the AI backend running when it isn't reachable, throttled per player
 * so it never spams.
 */
public final class OllamaSetupNotice {
	/**
	 * Five minutes: 5 × 60,000 ms = 300,000 ms.
	 */
	private static final long RESHOW_COOLDOWN_MILLIS = 5 * 60_000L;
	/**
	 * Maps a player's UUID to the earliest time the guide may be shown again; entries stay until
	 * clearForPlayer removes them.
	 */
	private static final Map<UUID, Long> NEXT_SHOW_AT = new ConcurrentHashMap<>();
	/**
	 * Printed as the top and bottom border of both notices.
	 */
	private static final String RULE = "\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501";

	private OllamaSetupNotice() {
	}

	// ---- detection ------------------------------------------------------------------

	/**
	 * True if {@code failure} (or anything in its cause chain) looks like the backend simply
	 * isn't reachable — a connection failure rather than a model or generation error.
	 */
	public static boolean isUnreachable(Throwable failure) {
		// Following getCause links finds a connection error even when it is wrapped inside other
		// exceptions.
		for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
			if (cause instanceof ConnectException
					|| cause instanceof ClosedChannelException
					|| cause instanceof UnresolvedAddressException
					|| cause instanceof UnknownHostException
					|| cause instanceof NoRouteToHostException
					|| cause instanceof HttpConnectTimeoutException) {
				return true;
			}
			// Message matching catches failures that arrive as generic exception types, provided
			// the text contains one of these phrases, compared without regard to case.
			String message = cause.getMessage();
			if (message != null) {
				String lower = message.toLowerCase(Locale.ROOT);
				if (lower.contains("is ollama running")
						|| lower.contains("could not reach")
						|| lower.contains("connection refused")
						|| lower.contains("connection reset")
						|| lower.contains("failed to connect")) {
					return true;
				}
			}
			// Stops the walk when a cause reports itself as its own cause, which would otherwise
			// loop forever.
			if (cause.getCause() == cause) {
				break;
			}
		}
		return false;
	}

	/** Shows the setup guide if {@code failure} means the backend is unreachable; returns whether it did. */
	public static boolean notifyIfUnreachable(class_3222 player, Throwable failure) {
		// A null player yields false without the failure being tested, so the caller falls back to
		// its own message.
		if (player != null && isUnreachable(failure)) {
			show(player);
			return true;
		}
		return false;
	}

	// ---- delivery -------------------------------------------------------------------

	/** Sends the setup guide to {@code player}, at most once per cooldown. */
	public static void show(class_3222 player) {
		if (player == null || player.method_14239()) {
			return;
		}
		// Uses wall-clock milliseconds, compared against the stored next-allowed time.
		long now = System.currentTimeMillis();
		Long nextAt = NEXT_SHOW_AT.get(player.method_5667());
		if (nextAt != null && now < nextAt) {
			return;
		}
		// The cooldown is written before any message goes out, so it also starts when the OpenAI
		// branch below is taken.
		NEXT_SHOW_AT.put(player.method_5667(), now + RESHOW_COOLDOWN_MILLIS);

		// A null LLM config falls through to the Ollama guide.
		if (CoreCompanionMod.llmConfig() != null && CoreCompanionMod.llmConfig().usesOpenAiLlm()) {
			showOpenAiNotice(player);
			return;
		}

		String name = CoreCompanionMod.config().companionName();
		// Built from the configured model, so the copyable command names the same model that
		// pullOnJoin downloads.
		String pullCommand = "ollama pull " + CoreCompanionMod.config().model();

		player.method_7353(class_2561.method_43470(RULE).method_27692(class_124.field_1063), false);
		player.method_7353(class_2561.method_43470("⚠ CoreCompanion — AI setup needed")
				.method_27695(class_124.field_1065, class_124.field_1067), false);
		player.method_7353(class_2561.method_43470(name + "'s chat and reactions run on a local AI ("
				+ "Ollama). It isn't reachable yet, so she'll stay quiet until it's running.")
				.method_27692(class_124.field_1080), false);
		// An empty text line used as a spacer.
		player.method_7353(class_2561.method_43473(), false);

		player.method_7353(step("1. Install Ollama"), false);
		player.method_7353(class_2561.method_43470("   Get it free at ").method_27692(class_124.field_1068)
				.method_10852(link("https://ollama.com", "https://ollama.com")), false);

		player.method_7353(step("2. Open the app"), false);
		player.method_7353(class_2561.method_43470("   On Mac/Windows it runs by itself from the menu bar — no terminal needed.")
				.method_27692(class_124.field_1068), false);
		player.method_7353(class_2561.method_43470("   On Linux, run ").method_27692(class_124.field_1080)
				.method_10852(copyable("ollama serve"))
				.method_10852(class_2561.method_43470(" in a terminal.").method_27692(class_124.field_1080)), false);

		player.method_7353(step("3. Rejoin the world"), false);
		player.method_7353(class_2561.method_43470("   " + name + " downloads her model automatically the first time, then starts talking.")
				.method_27692(class_124.field_1068), false);
		player.method_7353(class_2561.method_43470("   Rather grab it yourself? Run ").method_27692(class_124.field_1063)
				.method_10852(copyable(pullCommand)), false);

		player.method_7353(class_2561.method_43473(), false);
		player.method_7353(class_2561.method_43470("Everything else — following, mining, building — works without it.")
				.method_27695(class_124.field_1063, class_124.field_1056), false);
		player.method_7353(class_2561.method_43470(RULE).method_27692(class_124.field_1063), false);
	}

	private static void showOpenAiNotice(class_3222 player) {
		String name = CoreCompanionMod.config().companionName();
		String endpoint = CoreCompanionMod.llmConfig().openAiBaseUrl();

		player.method_7353(class_2561.method_43470(RULE).method_27692(class_124.field_1063), false);
		player.method_7353(class_2561.method_43470("⚠ CoreCompanion — AI endpoint unreachable")
				.method_27695(class_124.field_1065, class_124.field_1067), false);
		player.method_7353(class_2561.method_43470(name + "'s chat runs on the configured OpenAI-compatible "
				+ "endpoint, which isn't reachable right now:").method_27692(class_124.field_1080), false);
		player.method_7353(class_2561.method_43470("   " + endpoint).method_27692(class_124.field_1068), false);
		player.method_7353(class_2561.method_43470("Check the endpoint URL, API key, and model under "
				+ "Mod Menu → CoreCompanion → AI Providers, and make sure the service is running.")
				.method_27692(class_124.field_1080), false);
		player.method_7353(class_2561.method_43470("Everything else — following, mining, building — works without it.")
				.method_27695(class_124.field_1063, class_124.field_1056), false);
		player.method_7353(class_2561.method_43470(RULE).method_27692(class_124.field_1063), false);
	}

	// ---- chat widgets ---------------------------------------------------------------

	private static class_2561 step(String heading) {
		// Shared bold heading style for the numbered steps.
		return class_2561.method_43470(heading).method_27695(class_124.field_1075, class_124.field_1067);
	}

	/** A clickable https link that also shows a tooltip. */
	private static class_2561 link(String label, String url) {
		// URI.create throws IllegalArgumentException on a malformed url; the only caller here
		// passes a fixed literal.
		return class_2561.method_43470(label).method_27694(style -> style
				.method_10977(class_124.field_1078)
				.method_30938(true)
				.method_10958(new class_2558.class_10608(URI.create(url)))
				.method_10949(new class_2568.class_10613(class_2561.method_43470("Open in browser"))));
	}

	/** A snippet you can click to copy. */
	private static class_2561 copyable(String command) {
		// The same string is used as both the visible text and the click action's payload.
		return class_2561.method_43470(command).method_27694(style -> style
				.method_10977(class_124.field_1060)
				.method_10958(new class_2558.class_10606(command))
				.method_10949(new class_2568.class_10613(class_2561.method_43470("Click to copy"))));
	}

	/** Forgets the cooldown for a player. */
	public static void clearForPlayer(UUID playerId) {
		// Removing the entry lets the next show call for this player send the guide right away,
		// whatever time remains on the cooldown.
		NEXT_SHOW_AT.remove(playerId);
	}
}
