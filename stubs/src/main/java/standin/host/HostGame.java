// The host's part of the start (Fabric Loader and the game), and no more: it points the mod's config at the LLM
// stand-in, reads fabric.mod.json and calls the entrypoints, builds the stand-in server with one flat world and one
// player, fires the lifecycle, join, chat, tick and stop events, draws a frame after each tick (the world-render and
// HUD listeners), runs the lines the player types and prints what the player would see. The mod's own work stays in the mod.
package standin.host;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_11368;
import net.minecraft.class_11372;
import net.minecraft.class_11905;
import net.minecraft.class_11909;
import net.minecraft.class_12076;
import net.minecraft.class_1268;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1269;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1657;
import net.minecraft.class_1703;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1934;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2246;
import net.minecraft.class_2300;
import net.minecraft.class_238;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2350;
import net.minecraft.class_2378;
import net.minecraft.class_2556;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_332;
import net.minecraft.class_3244;
import net.minecraft.class_3730;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_370;
import net.minecraft.class_3929;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_7045;
import net.minecraft.class_7157;
import net.minecraft.class_7471;
import net.minecraft.class_7472;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.class_8111;
import net.minecraft.server.MinecraftServer;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import standin.llm.LlmStandInServer;

public final class HostGame {
    public static final String PLAYER_NAME = "Steve";
    /** The flat world's top block layer; the player stands on it at the spawn point (0.5, GROUND_Y + 1, 0.5). */
    public static final int GROUND_Y = 63;
    /** Ticks run after each typed line (one second of game time). */
    public static final int TICKS_PER_LINE = 20;
    private static final long TICK_NANOS = 50_000_000L;
    /** At the end of input the game runs on until nothing was shown for this many ticks (at most MAX_SETTLE_TICKS). */
    private static final int QUIET_TICKS = 60;
    private static final int MAX_SETTLE_TICKS = 1200;

    private final PrintStream out;
    /** The world's saved entities (non-player), as the game keeps them with the world save. */
    private final Path entitiesFile;
    private final LlmStandInServer llm;
    public final MinecraftServer server;
    public final class_3218 world;
    public final class_3222 player;
    public final class_3244 handler;
    public final class_2170 commands = new class_2170();
    public final class_310 client = class_310.method_1551();
    private final class_634 clientHandler = new class_634();
    private final PacketSender sender = new PacketSender() {
    };
    private int shownMessages;
    private int shownOverlay;
    private int shownChat;
    private int shownToasts;
    private String shownScreen = "";
    private class_1703 openedHandler;
    private int quietTicks;
    /** Where the mouse is on the screen: where the player last clicked or scrolled. */
    private double mouseX;
    private double mouseY;
    private long nextTick = System.nanoTime();
    /** Ticks keep the game's pace (20 a second); a test may run them as fast as it can. */
    public boolean realTime = true;
    /** The HUD of the last frame drawn (its drawn text). */
    public class_332 hud = new class_332();
    /** The camera-relative vertices that the last frame's world drawing gave, by render layer name. */
    public final Map<String, List<Vector3f>> worldVertices = new HashMap<>();

    public static void main(String[] args) throws Exception {
        HostGame game = start(Path.of(args.length > 0 ? args[0] : "run"), System.out);
        BlockingQueue<Optional<String>> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(Optional.of(line));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            lines.add(Optional.empty());
        }, "host-input");
        reader.setDaemon(true);
        reader.start();
        // While no line waits, the game keeps ticking.
        for (Optional<String> line; (line = lines.poll()) == null || line.isPresent(); ) {
            if (line == null) {
                game.tick(1);
            } else {
                game.type(line.get());
            }
        }
        game.settle();
        game.stop();
        System.out.flush();
        System.exit(0);
    }

    /** Points the config at a fresh LLM stand-in, calls the entrypoints, then builds the game and joins the player. */
    public static HostGame start(Path runDir, PrintStream out) throws Exception {
        Path gameDir = runDir.toAbsolutePath().normalize();
        Path configDir = gameDir.resolve("config");
        Files.createDirectories(configDir);
        System.setProperty("fabric.gameDir", gameDir.toString());
        System.setProperty("fabric.configDir", configDir.toString());
        LlmStandInServer llm = LlmStandInServer.start(0);
        // A fresh install has no character chosen yet (the first-join setup asks); a file without the key would
        // count as one written before character presets existed.
        JsonObject freshConfig = new JsonObject();
        freshConfig.addProperty("characterPreset", "unset");
        setUrl(configDir.resolve("core_companion.json"), freshConfig, "ollamaUrl", llm.url());
        setUrl(configDir.resolve("core_companion_providers.json"), new JsonObject(), "openAiBaseUrl", llm.url() + "/v1");
        for (Object entrypoint : entrypoints("main")) {
            ((ModInitializer) entrypoint).onInitialize();
        }
        for (Object entrypoint : entrypoints("client")) {
            ((ClientModInitializer) entrypoint).onInitializeClient();
        }
        return new HostGame(out, llm, gameDir.resolve("world").resolve("entities.json"));
    }

    /** Sets one URL in a JSON config file, keeping its other settings (a missing file starts from fresh). */
    private static void setUrl(Path file, JsonObject fresh, String key, String url) throws IOException {
        JsonObject json = fresh;
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                json = JsonParser.parseReader(reader).getAsJsonObject();
            }
        }
        json.addProperty(key, url);
        Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(json), StandardCharsets.UTF_8);
    }

    /** Creates the entrypoints of one kind named in every fabric.mod.json on the class path. */
    private static List<Object> entrypoints(String kind) throws Exception {
        ClassLoader loader = HostGame.class.getClassLoader();
        List<Object> created = new ArrayList<>();
        for (URL modJson : Collections.list(loader.getResources("fabric.mod.json"))) {
            JsonObject entrypoints;
            try (Reader reader = new InputStreamReader(modJson.openStream(), StandardCharsets.UTF_8)) {
                entrypoints = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
            }
            if (entrypoints == null || !entrypoints.has(kind)) {
                continue;
            }
            for (JsonElement entry : entrypoints.getAsJsonArray(kind)) {
                String className = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                created.add(Class.forName(className, true, loader).getDeclaredConstructor().newInstance());
            }
        }
        return created;
    }

    private HostGame(PrintStream out, LlmStandInServer llm, Path entitiesFile) throws IOException {
        this.out = out;
        this.entitiesFile = entitiesFile;
        this.llm = llm;
        this.server = new MinecraftServer();
        this.world = server.addWorld(class_1937.field_25179);
        world.setFlatGround(GROUND_Y, class_2246.field_10566.method_9564());
        // The server's commands are registered when it is made, before its world loads: the game's own first (of
        // them the host has /tp <destination>, whose entity argument reads a name as an entity selector, and /tp <x> <y> <z>),
        // then the mods'.
        ArgumentType<class_2300> entity = reader -> new class_2300(reader.readUnquotedString());
        commands.getDispatcher().register(class_2170.method_9247("tp")
                .then(class_2170.method_9244("destination", entity).executes(this::teleport))
                .then(class_2170.method_9244("x", IntegerArgumentType.integer()).then(class_2170.method_9244("y", IntegerArgumentType.integer())
                        .then(class_2170.method_9244("z", IntegerArgumentType.integer()).executes(this::teleportTo)))));
        // /kill: the player dies (and drops what they carry).
        commands.getDispatcher().register(class_2170.method_9247("kill").executes(context -> {
            context.getSource().method_44023().method_64397(world, new class_1282(class_8111.field_44869, null, null), Float.MAX_VALUE);
            return 1;
        }));
        // /gamemode <mode>: the player's game mode.
        LiteralArgumentBuilder<class_2168> gamemode = class_2170.method_9247("gamemode");
        for (class_1934 mode : class_1934.values()) {
            gamemode.then(class_2170.method_9247(mode.method_15434()).executes(context -> {
                context.getSource().method_44023().field_13974.setGameMode(mode);
                // The game names the mode by its long display name ("Survival Mode") in this
                // message; this host prints the mode's id ("survival") instead.
                context.getSource().method_9226(() -> class_2561.method_43470("Set own game mode to " + mode.method_15434()), true);
                return 1;
            }));
        }
        commands.getDispatcher().register(gamemode);
        // /give [<player>] <item> [<count>]: the item argument knows the registered items; /summon <entity> [<x> <y> <z>];
        // /time set day|noon|night|midnight|<time>, /time query daytime; /place structure <structure> [<x> <y> <z>].
        ArgumentType<class_2960> item = reader -> readId(reader, class_7923.field_41178, "Unknown item");
        commands.getDispatcher().register(class_2170.method_9247("give")
                .then(class_2170.method_9244("targets", entity).then(give(item, true))).then(give(item, false)));
        commands.getDispatcher().register(class_2170.method_9247("summon").then(class_2170.method_9244("entity",
                (ArgumentType<class_2960>) reader -> readId(reader, null, null)).executes(context -> summon(context, context.getSource().method_9222()))
                .then(at(this::summon))));
        LiteralArgumentBuilder<class_2168> set = class_2170.method_9247("set");
        Map.of("day", 1000, "noon", 6000, "night", 13000, "midnight", 18000).forEach((name, time) ->
                set.then(class_2170.method_9247(name).executes(context -> setTime(context, time))));
        commands.getDispatcher().register(class_2170.method_9247("time").then(set.then(class_2170.method_9244("time", IntegerArgumentType.integer(0))
                .executes(context -> setTime(context, IntegerArgumentType.getInteger(context, "time")))))
                .then(class_2170.method_9247("query").then(class_2170.method_9247("daytime").executes(context -> {
                    int time = (int) Math.floorMod(world.method_8532(), 24000L);
                    context.getSource().method_9226(() -> class_2561.method_43470("The time is " + time), false);
                    return time;
                }))));
        commands.getDispatcher().register(class_2170.method_9247("place").then(class_2170.method_9247("structure").then(class_2170.method_9244("structure",
                (ArgumentType<class_2960>) reader -> readId(reader, null, null)).executes(context -> placeStructure(context, context.getSource().method_9222()))
                .then(at(this::placeStructure)))));
        CommandRegistrationCallback.EVENT.invoker().register(commands.getDispatcher(), new class_7157() {
        }, class_2170.class_5364.INTEGRATED);
        loadEntities();

        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + PLAYER_NAME).getBytes(StandardCharsets.UTF_8));
        this.player = new class_3222(server, world, new GameProfile(id, PLAYER_NAME));
        player.method_5808(0.5, GROUND_Y + 1, 0.5, 0.0F, 0.0F);
        this.handler = new class_3244(server, player);
        server.method_3760().addPlayer(player);
        world.method_8649(player);
        // Client and server share one process (single-player): the client joins the same world as this player.
        class_638 clientWorld = new class_638(world);
        client.field_1687 = clientWorld;
        client.field_1724 = new class_746(clientWorld, player);
        server.setHostProfile(player.method_7334());
        ClientPlayNetworking.connect(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, sender, server);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(clientHandler, sender, client);
        show();
    }

    /** One line as the player types it, then TICKS_PER_LINE ticks. */
    public void type(String line) {
        out.println("> " + line);
        if (line.startsWith("/")) {
            command(line.substring(1));
        } else if (line.startsWith("!")) {
            hand(line.substring(1).trim());
        } else if (!line.isBlank()) {
            chat(line.trim());
        }
        show();
        tick(TICKS_PER_LINE);
    }

    /** A command the player sends: run through the dispatcher as the player, then the connection's handler sees it. */
    private void command(String command) {
        commands.execute(new class_2168(server, player.method_51469(), player.method_19538(), player, 4), command);
        handler.method_43667(new class_7472(command));
    }

    /** /tp <destination>: the player goes to the one entity the selector finds. */
    private int teleport(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();
        List<? extends class_1297> found = context.getArgument("destination", class_2300.class).method_9816(source);
        if (found.size() != 1) {
            source.method_9213(class_2561.method_43470(found.isEmpty() ? "No entity was found" : "Only one entity is allowed"));
            return 0;
        }
        class_1297 target = found.getFirst();
        source.method_44023().method_5808(target.method_23317(), target.method_23318(), target.method_23321(), target.method_36454(), target.method_36455());
        source.method_9226(() -> class_2561.method_43470("Teleported " + source.method_44023().method_5476().getString() + " to " + target.method_5476().getString()), true);
        return 1;
    }

    /** /tp <x> <y> <z>: the player goes to the middle of that block. */
    private int teleportTo(CommandContext<class_2168> context) {
        class_3222 self = context.getSource().method_44023();
        self.method_5808(IntegerArgumentType.getInteger(context, "x") + 0.5, IntegerArgumentType.getInteger(context, "y"),
                IntegerArgumentType.getInteger(context, "z") + 0.5, self.method_36454(), self.method_36455());
        context.getSource().method_9226(() -> class_2561.method_43470("Teleported " + self.method_5476().getString() + " to "
                + self.method_23317() + ", " + self.method_23318() + ", " + self.method_23321()), true);
        return 1;
    }

    /** An id (minecraft: when no namespace is given) up to the next space; with a registry, one registered there. */
    private static class_2960 readId(StringReader reader, class_2378<?> registry, String unknown) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') {
            reader.setCursor(reader.getCursor() + 1);
        }
        class_2960 id = class_2960.method_12829(reader.getString().substring(start, reader.getCursor()));
        if (id == null || registry != null && !registry.method_10250(id)) {
            throw new CommandSyntaxException(id == null ? "Invalid ID" : unknown + " '" + id + "'", reader.getString(), start);
        }
        return id;
    }

    /** <x> <y> <z> (whole blocks), ending in the command, which gets the middle of that block's bottom. */
    private static RequiredArgumentBuilder<class_2168, Integer> at(BiFunction<CommandContext<class_2168>, class_243, Integer> command) {
        return class_2170.method_9244("x", IntegerArgumentType.integer()).then(class_2170.method_9244("y", IntegerArgumentType.integer())
                .then(class_2170.method_9244("z", IntegerArgumentType.integer()).executes(context -> command.apply(context, new class_243(
                        IntegerArgumentType.getInteger(context, "x") + 0.5, IntegerArgumentType.getInteger(context, "y"), IntegerArgumentType.getInteger(context, "z") + 0.5)))));
    }

    private RequiredArgumentBuilder<class_2168, class_2960> give(ArgumentType<class_2960> item, boolean targeted) {
        return class_2170.method_9244("item", item).executes(context -> give(context, targeted, 1)).then(class_2170.method_9244("count",
                IntegerArgumentType.integer(1)).executes(context -> give(context, targeted, IntegerArgumentType.getInteger(context, "count"))));
    }

    /** /give: the items go into each player's inventory, in stacks as large as the item allows; what does not fit
     *  drops at the player's feet. */
    private int give(CommandContext<class_2168> context, boolean targeted, int count) {
        class_2168 source = context.getSource();
        List<? extends class_1297> targets = targeted ? context.getArgument("targets", class_2300.class).method_9816(source) : List.of(source.method_44023());
        if (targets.isEmpty()) {
            source.method_9213(class_2561.method_43470("No player was found"));
            return 0;
        }
        class_1792 item = class_7923.field_41178.method_63535(context.getArgument("item", class_2960.class));
        for (class_1297 target : targets) {
            // The game refuses a count above 100 stacks of the item with an error; here no count
            // is too large, so every asked-for stack is made.
            for (int left = count; left > 0; ) {
                class_1799 stack = new class_1799(item, Math.min(left, new class_1799(item).method_7914()));
                left -= stack.method_7947();
                ((class_1657) target).method_31548().method_7394(stack);
                if (!stack.method_7960()) {
                    ((class_1657) target).method_7328(stack, false);
                }
            }
        }
        String name = new class_1799(item).method_7964().getString();
        // With several targets the game reports "to N players"; this host always names only the
        // first target.
        source.method_9226(() -> class_2561.method_43470("Gave " + count + " [" + name + "] to " + targets.getFirst().method_5476().getString()), true);
        return targets.size();
    }

    /** /summon: a new entity of the type joins the world at the position. */
    private int summon(CommandContext<class_2168> context, class_243 pos) {
        class_2960 id = context.getArgument("entity", class_2960.class);
        class_1299<?> type = class_7923.field_41177.method_63535(id);
        class_1297 entity = type == null ? null : type.method_5883(world, class_3730.field_16462);
        if (entity == null) {
            context.getSource().method_9213(class_2561.method_43470(type == null ? "Can't find element '" + id + "' of type 'minecraft:entity_type'" : "Unable to summon entity"));
            return 0;
        }
        entity.method_5808(pos.field_1352, pos.field_1351, pos.field_1350, 0.0F, 0.0F);
        world.method_8649(entity);
        context.getSource().method_9226(() -> class_2561.method_43470("Summoned new " + entity.method_5476().getString()), true);
        return 1;
    }

    /** /time set: the world's time of day. */
    private int setTime(CommandContext<class_2168> context, int time) {
        world.method_29199(time);
        context.getSource().method_9226(() -> class_2561.method_43470("Set the time to " + time), true);
        return time;
    }

    /** /place structure: of the game's structures only the villages are known here; one placed is a village start at
     *  the position (which the game's structure search finds), without its houses and villagers. */
    private int placeStructure(CommandContext<class_2168> context, class_243 at) {
        class_2960 structure = context.getArgument("structure", class_2960.class);
        if (!structure.toString().matches("minecraft:village_(plains|desert|savanna|snowy|taiga)")) {
            context.getSource().method_9213(class_2561.method_43470("There is no structure with type \"" + structure + "\""));
            return 0;
        }
        class_2338 pos = class_2338.method_49638(at);
        world.addStructure(class_7045.field_37045, pos);
        context.getSource().method_9226(() -> class_2561.method_43470("Generated structure \"" + structure + "\" at "
                + pos.method_10263() + ", " + pos.method_10264() + ", " + pos.method_10260()), true);
        return 1;
    }

    /** A chat message the player sends: shown to every player, then the chat event fires. */
    private void chat(String text) {
        class_2561 shown = class_2561.method_43470("<" + PLAYER_NAME + "> " + text);
        for (class_3222 each : server.method_3760().method_14571()) {
            each.receive("chat", shown);
        }
        ServerMessageEvents.CHAT_MESSAGE.invoker().onChatMessage(new class_7471(text), player, new class_2556.class_7602());
    }

    /** The player's hand on the client. */
    private void hand(String action) {
        String[] words = action.split("\\s+", 2);
        String arg = words.length > 1 ? words[1].trim() : "";
        switch (words[0]) {
            case "hold" -> hold(arg);
            case "use" -> use(false);
            case "attack" -> attack();
            case "sneak" -> {
                if (arg.equals("use")) {
                    use(true);
                } else {
                    out.println("(usage: !sneak use)");
                }
            }
            case "key" -> key(arg);
            case "click" -> click(arg, false);
            case "shift" -> {
                if (arg.startsWith("click")) {
                    click(arg.substring(5).trim(), true);
                } else {
                    out.println("(usage: !shift click LABEL)");
                }
            }
            case "scroll" -> scroll(arg);
            case "hud" -> {
                drawHud();
                out.println("[hud]" + (hud.texts.isEmpty() && hud.items.isEmpty() ? " (nothing drawn)" : lines(hud)));
            }
            case "modmenu" -> modMenu();
            case "respawn" -> respawn();
            case "type" -> typeText(arg);
            case "break", "place" -> block(words[0], arg);
            case "close" -> {
                if (client.field_1755 != null) {
                    client.field_1755.method_25419();
                }
            }
            case "tick" -> {
                if (arg.matches("\\d{0,6}")) {
                    tick(arg.isEmpty() ? 1 : Integer.parseInt(arg));
                } else {
                    out.println("(usage: !tick N)");
                }
            }
            default -> out.println("(unknown: !" + action + "; use !hold ITEM, !use, !sneak use, !attack, !key NAME, !click LABEL, !shift click LABEL, !scroll N, !hud, !type TEXT, !close, !tick N, !modmenu, !respawn, !break X Y Z, !place X Y Z)");
        }
    }

    /** Breaks the block at X Y Z, or looks at its top face and right-clicks it with the main hand as the game does: the
     *  block's use, or the held item's use on it (placing a held block); when both pass, the held item's own use. */
    private void block(String action, String arg) {
        if (!arg.matches("-?\\d+ -?\\d+ -?\\d+")) {
            out.println("(usage: !" + action + " X Y Z)");
            return;
        }
        String[] xyz = arg.split(" ");
        class_2338 pos = new class_2338(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]));
        if (action.equals("break")) {
            player.field_13974.method_14266(pos);
        } else {
            class_243 face = new class_243(pos.method_10263() + 0.5, pos.method_10264() + 1.0, pos.method_10260() + 0.5);
            class_243 eye = player.method_33571();
            double dx = face.field_1352 - eye.field_1352;
            double dz = face.field_1350 - eye.field_1350;
            player.method_36456((float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F);
            player.method_36457((float) -Math.toDegrees(Math.atan2(face.field_1351 - eye.field_1351, Math.sqrt(dx * dx + dz * dz))));
            class_1799 stack = player.method_6047();
            if (player.field_13974.method_14262(player, world, stack, class_1268.field_5808, new class_3965(face, class_2350.field_11036, pos, false))
                    == class_1269.field_5811 && !stack.method_7960()) {
                stack.method_7909().method_7836(world, player, class_1268.field_5808);
            }
        }
    }

    /** The death screen's Respawn button: the dead player comes back with full health at the world spawn. */
    private void respawn() {
        if (player.method_5805()) {
            out.println("(not dead)");
            return;
        }
        player.method_6033(player.method_6063());
        player.method_5808(0.5, GROUND_Y + 1, 0.5, 0.0F, 0.0F);
    }

    private void hold(String itemId) {
        class_2960 id = class_2960.method_12829(itemId);
        if (id == null || !class_7923.field_41178.method_10250(id)) {
            out.println("(unknown item: " + itemId + ")");
            return;
        }
        class_1792 item = class_7923.field_41178.method_63535(id);
        player.method_5673(class_1304.field_6173, new class_1799(item));
        client.field_1724.method_5673(class_1304.field_6173, new class_1799(item));
        out.println("(holding " + id + ")");
    }

    /** Right-clicks the nearest mob, as the game handles the player's interaction: for the main hand, then the off hand,
     *  the mob first, then the held item's own use; the first that does not pass ends it (the client's own use of
     *  the item succeeds where the server's may fail). */
    private void use(boolean sneaking) {
        class_1308 target = nearestMob();
        if (target == null && player.method_6047().method_7960() && player.method_6079().method_7960()) {
            out.println("(nothing to use)");
            return;
        }
        setSneaking(sneaking);
        for (class_1268 hand : class_1268.values()) {
            if (target != null && target.interact(player, hand).method_23665()) {
                break;
            }
            class_1799 stack = player.method_5998(hand);
            if (!stack.method_7960() && stack.method_7909().method_7836(world, player, hand) != class_1269.field_5811) {
                break;
            }
        }
        setSneaking(false);
    }

    /** The living mob nearest the player, within 64 blocks. */
    private class_1308 nearestMob() {
        class_238 around = new class_238(player.method_23317() - 64, player.method_23318() - 64, player.method_23321() - 64,
                player.method_23317() + 64, player.method_23318() + 64, player.method_23321() + 64);
        class_1308 target = null;
        for (class_1308 mob : world.method_8390(class_1308.class, around, mob -> mob.method_5805())) {
            if (target == null || player.method_5858(mob) < player.method_5858(target)) {
                target = mob;
            }
        }
        return target;
    }

    /** Left-clicks the nearest mob, as the game handles the player's attack: the attack event first; when it passes,
     *  the mob takes the player's hit (with the held item) through its own damage method, the player as the source. */
    private void attack() {
        class_1308 target = nearestMob();
        if (target == null) {
            out.println("(nothing to attack)");
        } else if (AttackEntityCallback.EVENT.invoker().interact(player, world, class_1268.field_5808, target,
                new class_3966(target, target.method_19538())) == class_1269.field_5811) {
            target.method_64397(world, new class_1282(class_8111.PLAYER_ATTACK, player, player), player.attackDamage());
        }
    }

    private void setSneaking(boolean sneaking) {
        player.method_5660(sneaking);
        client.field_1724.method_5660(sneaking);
    }

    /** Presses a registered key binding named by its translation key, its last part, or its key letter. */
    private void key(String name) {
        for (class_304 binding : KeyBindingHelper.KEY_BINDINGS) {
            String key = binding.method_1431();
            if (key.equalsIgnoreCase(name) || key.toLowerCase().endsWith("." + name.toLowerCase())
                    || name.length() == 1 && binding.code == Character.toUpperCase(name.charAt(0))) {
                binding.press();
                out.println("(pressed " + class_2561.method_43471(key).getString() + ")");
                return;
            }
        }
        out.println("(no key binding: " + name + ")");
    }

    /** Types the characters on the keyboard: the open screen hands them to its focused widget. */
    private void typeText(String text) {
        if (client.field_1755 == null) {
            out.println("(no screen is open)");
            return;
        }
        text.codePoints().forEach(codePoint -> client.field_1755.method_25400(new class_11905(codePoint, 0)));
    }

    /** Opens the mod's config screen as Mod Menu's Configure button does, from its "modmenu" entrypoint. */
    private void modMenu() {
        try {
            for (Object entrypoint : entrypoints("modmenu")) {
                client.method_1507(((ModMenuApi) entrypoint).getModConfigScreenFactory().create(client.field_1755));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Clicks (presses and releases the left button over) what on the open screen shows that label: a visible widget,
     *  else a drawn text or item (in drawing order); a whole match before a partial one; with " #N" after the label,
     *  the N-th of those matches. Shift is held for a shift-click. */
    private void click(String line, boolean shift) {
        class_437 screen = client.field_1755;
        if (screen == null) {
            out.println("(no screen is open)");
            return;
        }
        List<Spot> spots = new ArrayList<>();
        for (class_339 widget : screen.method_25396()) {
            if (widget.field_22764) {
                spots.add(new Spot(widgetText(widget), "", widget.method_46427(), widget.method_46426() + widget.method_25368() / 2.0,
                        widget.method_46427() + widget.method_25364() / 2.0));
            }
        }
        spots.addAll(spots(drawScreen(screen)));
        Matcher numbered = Pattern.compile("(.*?)\\s*#(\\d{1,3})").matcher(line);
        String label = numbered.matches() ? numbered.group(1) : line;
        int nth = numbered.matches() ? Integer.parseInt(numbered.group(2)) : 1;
        List<Spot> matches = spots.stream().filter(spot -> spot.label().equalsIgnoreCase(label)).toList();
        if (matches.isEmpty()) {
            matches = spots.stream().filter(spot -> spot.label().toLowerCase().contains(label.toLowerCase())).toList();
        }
        Spot target = nth >= 1 && nth <= matches.size() ? matches.get(nth - 1) : null;
        if (target == null) {
            out.println("(nothing to click: " + line + ")");
            return;
        }
        mouseX = target.x();
        mouseY = target.y();
        class_11909 mouse = new class_11909(mouseX, mouseY, 0, shift ? 1 : 0);
        screen.method_25402(mouse, false);
        if (client.field_1755 != null) {
            client.field_1755.method_25406(mouse);
        }
    }

    /** Turns the mouse wheel N notches (up for a positive N) with the mouse in the middle of the open screen. */
    private void scroll(String arg) {
        class_437 screen = client.field_1755;
        if (!arg.matches("-?\\d{1,3}")) {
            out.println("(usage: !scroll N)");
        } else if (screen == null) {
            out.println("(no screen is open)");
        } else {
            mouseX = screen.field_22789 / 2.0;
            mouseY = screen.field_22790 / 2.0;
            int notches = Integer.parseInt(arg);
            for (int i = 0; i < Math.abs(notches); i++) {
                screen.method_25401(mouseX, mouseY, 0.0, Math.signum(notches));
            }
        }
    }

    /** Something drawn: the label it is clicked by, how it is printed, its top, and the point a click on it goes to. */
    private record Spot(String label, String shown, int top, double x, double y) {
    }

    /** What the frame drew, in drawing order: each text (clicked at its middle, 6 pixels a character, 9 high) and item
     *  stack (16 by 16; "your" before its name when it is a stack of the player's inventory, as in a container
     *  screen's lower part). */
    private List<Spot> spots(class_332 frame) {
        List<Spot> spots = new ArrayList<>();
        int item = 0;
        for (int i = 0; i <= frame.texts.size(); i++) {
            for (; item < frame.items.size() && frame.items.get(item).order() == i; item++) {
                class_332.DrawnItem drawn = frame.items.get(item);
                String name = drawn.stack().method_7964().getString();
                int count = drawn.stack().method_7947();
                boolean yours = false;
                for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
                    yours |= player.method_31548().method_5438(slot) == drawn.stack();
                }
                spots.add(new Spot((yours ? "your " : "") + name, (yours ? "your " : "") + "{" + name + (count > 1 ? " x" + count : "") + "}", drawn.y(),
                        drawn.x() + 8, drawn.y() + 8));
            }
            if (i < frame.texts.size()) {
                class_332.DrawnText drawn = frame.texts.get(i);
                spots.add(new Spot(drawn.text(), drawn.text(), drawn.y(), drawn.x() + client.field_1772.method_1727(drawn.text()) / 2.0,
                        drawn.y() + 4));
            }
        }
        return spots;
    }

    /** What the frame drew as printed lines: each a new line, what was drawn next at the same height on the same one. */
    private String lines(class_332 frame) {
        StringBuilder lines = new StringBuilder();
        Integer top = null;
        for (Spot spot : spots(frame)) {
            lines.append(top != null && top == spot.top() ? "   " : "\n  ").append(spot.shown());
            top = spot.top();
        }
        return lines.toString();
    }

    /** One frame of the open screen, with the mouse where the player left it. */
    private class_332 drawScreen(class_437 screen) {
        class_332 frame = new class_332();
        screen.method_25394(frame, (int) mouseX, (int) mouseY, 0.0F);
        return frame;
    }

    private static String widgetText(class_339 widget) {
        if (widget instanceof class_342 field) {
            return field.method_1882();
        }
        return widget.method_25369() == null ? "" : widget.method_25369().getString();
    }

    /** Runs n game ticks, 20 a second: the server tick, then the client's; what the player sees is printed. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            nextTick += TICK_NANOS;
            for (long wait; realTime && (wait = nextTick - System.nanoTime()) > 0; ) {
                LockSupport.parkNanos(wait);
            }
            // In single-player the game runs the integrated server on its own thread; here each
            // server tick runs first and the client's follows on the same thread, so their order
            // is fixed.
            server.method_3748(() -> true);
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
            if (client.field_1724 != null) {
                client.field_1724.sync();
            }
            client.runTasks();
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
            if (client.field_1687 != null) {
                render();
            }
            quietTicks++;
            show();
        }
    }

    /** One frame: the world (its after-entities listeners, seen from the player's eyes), then the HUD. */
    private void render() {
        worldVertices.clear();
        class_4587 matrices = new class_4587();
        class_4597 consumers = layer -> new Vertices(worldVertices.computeIfAbsent(layer.name, name -> new ArrayList<>()));
        class_12076 state = new class_12076();
        state.field_63082.field_63078 = client.field_1724.method_33571();
        WorldRenderEvents.AFTER_ENTITIES.invoker().afterEntities(new WorldRenderContext() {
            public class_4587 matrices() {
                return matrices;
            }

            public class_4597 consumers() {
                return consumers;
            }

            public class_12076 worldState() {
                return state;
            }
        });
        drawHud();
    }

    private void drawHud() {
        hud = new class_332();
        HudRenderCallback.EVENT.invoker().onHudRender(hud, client.method_61966());
    }

    /** Keeps the positions of the vertices given to it; the rest of a vertex is drawing only. */
    private record Vertices(List<Vector3f> positions) implements class_4588 {
        public class_4588 method_22918(Matrix4f matrix, float x, float y, float z) {
            positions.add(matrix.transformPosition(new Vector3f(x, y, z)));
            return this;
        }

        public class_4588 method_22915(float red, float green, float blue, float alpha) {
            return this;
        }

        public class_4588 method_60803(int light) {
            return this;
        }

        public class_4588 method_60831(class_4587.class_4665 entry, float x, float y, float z) {
            return this;
        }

        public class_4588 method_75298(float lineWidth) {
            return this;
        }
    }

    /** Ticks until nothing new was shown for a while, so late replies (e.g. from the LLM) still arrive. */
    public void settle() {
        quietTicks = 0;
        for (int i = 0; i < MAX_SETTLE_TICKS && quietTicks < QUIET_TICKS; i++) {
            tick(1);
        }
    }

    /** The end of input: the client leaves, the server stops (its player disconnects, the worlds are saved). */
    public void stop() {
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(clientHandler, client);
        ClientPlayNetworking.disconnect();
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(handler, server);
        player.setDisconnected(true);
        server.method_3760().removePlayer(player);
        ServerLifecycleEvents.BEFORE_SAVE.invoker().onBeforeSave(server, true, true);
        saveEntities();
        show();
        client.field_1724 = null;
        client.field_1687 = null;
        llm.close();
    }

    /** The world's load of its saved entities: each is made by its type, reads its saved data and joins the world. */
    private void loadEntities() throws IOException {
        if (!Files.exists(entitiesFile)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(entitiesFile, StandardCharsets.UTF_8)) {
            for (JsonElement saved : JsonParser.parseReader(reader).getAsJsonArray()) {
                @SuppressWarnings("unchecked")
                Map<String, Object> data = (Map<String, Object>) fromJson(saved);
                class_1299<?> type = class_7923.field_41177.method_63535(class_2960.method_60654((String) data.get("id")));
                class_1297 entity = type == null ? null : type.method_5883(world, class_3730.LOAD);
                if (entity != null) {
                    entity.readData(new class_11368(data));
                    world.method_8649(entity);
                }
            }
        }
    }

    /** The world save: every non-player entity whose type is registered, with its type id and saved data. */
    private void saveEntities() {
        JsonArray saved = new JsonArray();
        for (class_1297 entity : world.method_27909()) {
            class_2960 id = class_7923.field_41177.method_10221(entity.method_5864());
            if (entity instanceof class_1657 || id == null) {
                continue;
            }
            class_11372 view = new class_11372();
            view.method_71469("id", id.toString());
            entity.writeData(view);
            saved.add(toJson(view.data()));
        }
        try {
            Files.createDirectories(entitiesFile.getParent());
            // The game stores entities as NBT in its region files; this host keeps all saved
            // entities in one JSON file.
            Files.writeString(entitiesFile, new GsonBuilder().setPrettyPrinting().create().toJson(saved), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Saved data (maps, lists, strings, numbers, booleans) as JSON. */
    private static JsonElement toJson(Object value) {
        if (value instanceof Map<?, ?> map) {
            JsonObject json = new JsonObject();
            map.forEach((key, each) -> json.add((String) key, toJson(each)));
            return json;
        }
        if (value instanceof List<?> list) {
            JsonArray json = new JsonArray();
            list.forEach(each -> json.add(toJson(each)));
            return json;
        }
        return value instanceof Number number ? new JsonPrimitive(number)
                : value instanceof Boolean bool ? new JsonPrimitive(bool) : new JsonPrimitive(value.toString());
    }

    /** JSON back to saved data; whole numbers come back as ints (as they were written), others as doubles. */
    private static Object fromJson(JsonElement json) {
        if (json.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            json.getAsJsonObject().entrySet().forEach(entry -> map.put(entry.getKey(), fromJson(entry.getValue())));
            return map;
        }
        if (json.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            json.getAsJsonArray().forEach(each -> list.add(fromJson(each)));
            return list;
        }
        JsonPrimitive value = json.getAsJsonPrimitive();
        if (value.isNumber()) {
            String text = value.getAsString();
            return text.matches("-?\\d+") ? (Object) Integer.valueOf(text) : Double.valueOf(text);
        }
        return value.isBoolean() ? value.getAsBoolean() : value.getAsString();
    }

    /** Prints what the player was shown since the last call: messages, action bar, toasts, an opened or changed screen
     *  (its title, what it draws and its visible widgets). */
    private void show() {
        // A screen handler the server opened for the player opens its screen on the client.
        if (player.field_7512 != openedHandler) {
            openedHandler = player.field_7512;
            if (openedHandler != null && openedHandler != player.field_7498 && client.field_1724 != null) {
                class_3929.open(openedHandler.type(), openedHandler, client.field_1724.method_31548(), player.openedTitle);
            }
        }
        List<class_1657.Message> messages = player.messages;
        for (; shownMessages < messages.size(); shownMessages++) {
            class_1657.Message message = messages.get(shownMessages);
            print((message.kind().equals("action_bar") ? "[action bar] " : "") + message.text().getString());
        }
        List<class_2561> overlay = client.field_1705.overlayMessages;
        for (; shownOverlay < overlay.size(); shownOverlay++) {
            print("[action bar] " + overlay.get(shownOverlay).getString());
        }
        List<class_2561> chat = client.field_1705.method_1743().messages;
        for (; shownChat < chat.size(); shownChat++) {
            print(chat.get(shownChat).getString());
        }
        List<class_370> toasts = client.method_1566().toasts;
        for (; shownToasts < toasts.size(); shownToasts++) {
            class_370 toast = toasts.get(shownToasts);
            print("[toast] " + toast.title.getString() + (toast.description == null ? "" : ": " + toast.description.getString()));
        }
        class_437 screen = client.field_1755;
        StringBuilder view = new StringBuilder();
        if (screen != null) {
            view.append("[screen] ").append(screen.method_25440().getString()).append(lines(drawScreen(screen)));
            for (class_339 widget : screen.method_25396()) {
                if (widget.field_22764) {
                    view.append("\n  [").append(widgetText(widget)).append(']');
                }
            }
        }
        if (!view.toString().equals(shownScreen)) {
            shownScreen = view.toString();
            print(shownScreen.isEmpty() ? "[screen closed]" : shownScreen);
        }
    }

    private void print(String line) {
        out.println(line);
        quietTicks = 0;
    }
}
