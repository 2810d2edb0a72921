/*
 * Chooses the path backend at runtime. It uses the Baritone backend, loaded by reflection, when
 * every required planner class can be found, and the vanilla backend otherwise. Any failure along
 * the way falls back to vanilla instead of propagating.
 */
package com.rentaren.corecompanion.action;

final class CompanionPathBackends {
    private static final String BARITONE_BACKEND_CLASS =
            "com.rentaren.corecompanion.action.BaritoneCompanionPathBackend";
    private static final String[] REQUIRED_BARITONE_CLASSES = {
            "baritone.pathing.calc.ActorPathPlanner",
            "baritone.api.actor.IActorCapabilities",
            "baritone.api.actor.IActorContext",
            "baritone.api.actor.IActorInventory",
            "baritone.api.cache.IWorldData",
            "baritone.api.pathing.goals.GoalNear",
            "baritone.api.utils.BetterBlockPos",
            "baritone.api.utils.Rotation"
    };

    private CompanionPathBackends() {
    }

    static CompanionPathBackend create() {
        if (!isBaritonePlannerAvailable()) {
            return new VanillaCompanionPathBackend();
        }

        try {
            // Loading the backend by name keeps this class free of any direct reference to it, so
            // nothing links against the planner classes until the availability check has passed.
            Class<?> backendClass = Class.forName(BARITONE_BACKEND_CLASS);
            Object backend = backendClass.getDeclaredConstructor().newInstance();
            // If the instance has some other type, it is discarded and the vanilla backend below
            // is returned.
            if (backend instanceof CompanionPathBackend companionPathBackend) {
                return companionPathBackend;
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return new VanillaCompanionPathBackend();
        }
        return new VanillaCompanionPathBackend();
    }

    private static boolean isBaritonePlannerAvailable() {
        try {
            ClassLoader loader = CompanionPathBackends.class.getClassLoader();
            for (String className : REQUIRED_BARITONE_CLASSES) {
                // Passing false looks each class up without running its static initialisers. The
                // first class that cannot be found ends the loop and yields false.
                Class.forName(className, false, loader);
            }
            return true;
        } catch (ClassNotFoundException | LinkageError ignored) {
            return false;
        }
    }
}
