// Stand-in for Baritone's IWorldData, compile-only: Baritone's cached data of a world.
package baritone.api.cache;

/**
 * Baritone's IWorldData declares methods; this one declares none.
 */
public interface IWorldData {
}
