// Stand-in for Minecraft's MinecraftServer: holds the worlds and the player manager, a tick counter, and
// runs tasks handed to it: at once on the server thread (the thread that made it), otherwise queued and
// run at the start of the next tick. Its tick (method_3748) runs the queue, then ticks every world; every
// 6000 ticks (five minutes) it autosaves, which fires Fabric's before-save event.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import com.mojang.authlib.GameProfile;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_11560;
import net.minecraft.class_1937;
import net.minecraft.class_3218;
import net.minecraft.class_3324;
import net.minecraft.class_5219;
import net.minecraft.class_5321;

public class MinecraftServer implements Executor {
    private final Map<class_5321<class_1937>, class_3218> worlds = new LinkedHashMap<>();
    private final class_3324 playerManager = new class_3324();
    private final class_5219 saveProperties = new class_5219();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread thread = Thread.currentThread();
    private static final int AUTOSAVE_TICKS = 6000;
    private int ticks;
    private GameProfile hostProfile;

    /** Makes a world under the key and adds it (the first one added is the overworld). */
    public class_3218 addWorld(class_5321<class_1937> key) {
        class_3218 world = new class_3218(this, key);
        this.worlds.put(key, world);
        return world;
    }

    public class_3218 method_30002() {
        // Unlike Minecraft, falls back to the first world; with none added, next() throws.
        return this.worlds.getOrDefault(class_1937.field_25179, this.worlds.values().iterator().next());
    }

    public class_3218 method_3847(class_5321<class_1937> key) {
        return this.worlds.get(key);
    }

    public Iterable<class_3218> method_3738() {
        return this.worlds.values();
    }

    public class_5219 method_27728() {
        return this.saveProperties;
    }

    public class_3324 method_3760() {
        return this.playerManager;
    }

    /** Client and server share one process here, as in single-player. */
    public boolean method_3724() {
        return true;
    }

    /** The single-player host: the player of the client in this process. */
    public void setHostProfile(GameProfile profile) {
        this.hostProfile = profile;
    }

    public boolean method_19466(class_11560 player) {
        return this.hostProfile != null && this.hostProfile.equals(player.profile());
    }

    public boolean method_18854() {
        return Thread.currentThread() == this.thread;
    }

    public int method_3780() {
        return this.ticks;
    }

    @Override
    public void execute(Runnable task) {
        if (this.method_18854()) {
            task.run();
        } else {
            this.tasks.add(task);
        }
    }

    /** Queues a task for the start of the next tick, even on the server thread (a packet from the client waits for it). */
    public void queue(Runnable task) {
        this.tasks.add(task);
    }

    public CompletableFuture<Void> submit(Runnable task) {
        return CompletableFuture.runAsync(task, this);
    }

    /** One server tick: queued tasks run, the tick counter advances, then each world ticks. */
    public void method_3748(BooleanSupplier shouldKeepTicking) {
        for (Runnable task; (task = this.tasks.poll()) != null; ) {
            task.run();
        }
        this.ticks++;
        List<class_3218> current = new ArrayList<>(this.worlds.values());
        for (class_3218 world : current) {
            world.method_18765(shouldKeepTicking);
        }
        if (this.ticks % AUTOSAVE_TICKS == 0) {
            ServerLifecycleEvents.BEFORE_SAVE.invoker().onBeforeSave(this, false, false);
        }
    }
}
