// Stand-in for Baritone's Goal, compile-only: where a path should end.
package baritone.api.pathing.goals;

public interface Goal {
}
