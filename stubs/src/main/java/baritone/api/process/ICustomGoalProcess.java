// Stand-in for Baritone's ICustomGoalProcess, compile-only: paths to a goal.
package baritone.api.process;

import baritone.api.pathing.goals.Goal;

public interface ICustomGoalProcess {
    void setGoalAndPath(Goal goal);

    boolean isActive();
}
