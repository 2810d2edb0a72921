// Stand-in for Minecraft's GoalSelector (intermediary class_1355): starts goals by priority and ticks the running ones.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_1355 {
    public final List<Entry> goals = new ArrayList<>();

    public static final class Entry {
        public final int priority;
        public final class_1352 goal;
        public boolean running;

        Entry(int priority, class_1352 goal) {
            this.priority = priority;
            this.goal = goal;
        }
    }

    public void method_6277(int priority, class_1352 goal) {
        int i = 0;
        while (i < goals.size() && goals.get(i).priority <= priority) {
            i++;
        }
        goals.add(i, new Entry(priority, goal));
    }

    // One tick: stops goals that should not continue, starts those whose controls are free, ticks the running ones.
    public void tick() {
        java.util.EnumSet<class_1352.class_4134> used = java.util.EnumSet.noneOf(class_1352.class_4134.class);
        for (Entry e : goals) {
            if (e.running && !e.goal.method_6266()) {
                e.running = false;
                e.goal.method_6270();
            }
            if (e.running) {
                used.addAll(e.goal.controls());
            }
        }
        for (Entry e : goals) {
            // Running goals are never preempted here; Minecraft lets a higher-priority goal take
            // their controls.
            if (!e.running && java.util.Collections.disjoint(used, e.goal.controls()) && e.goal.method_6264()) {
                e.running = true;
                used.addAll(e.goal.controls());
                e.goal.method_6269();
            }
        }
        for (Entry e : goals) {
            if (e.running) {
                e.goal.method_6268();
            }
        }
    }
}
