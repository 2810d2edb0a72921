// Stand-in for Minecraft's CommandManager (intermediary class_2170): builds literal and argument nodes for
// server commands, and holds the dispatcher that runs a typed command line for a source.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class class_2170 {
    /** Operator permission check. */
    public static final PermissionCheck field_31839 = new PermissionCheck(2);

    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    public static LiteralArgumentBuilder<class_2168> method_9247(String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    public static <T> RequiredArgumentBuilder<class_2168, T> method_9244(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<class_2168> getDispatcher() {
        return dispatcher;
    }

    /** Runs a typed command line (a leading slash is dropped); a syntax error or a failure is sent to the source. */
    public int execute(class_2168 source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            return dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            // Only the exception's message is sent, without the game's extra line marking where
            // parsing failed.
            source.method_9213(class_2561.method_43470(e.getMessage()));
            return 0;
        } catch (RuntimeException e) {
            e.printStackTrace();
            source.method_9213(class_2561.method_43470("An unexpected error occurred trying to execute that command: " + e));
            return 0;
        }
    }

    /** A required permission level. */
    public record PermissionCheck(int level) {
        public boolean method_75022(int sourceLevel) {
            return sourceLevel >= level;
        }
    }

    // Stand-in for CommandManager.RegistrationEnvironment (intermediary class_2170.class_5364).
    public enum class_5364 {
        ALL, DEDICATED, INTEGRATED
    }
}
