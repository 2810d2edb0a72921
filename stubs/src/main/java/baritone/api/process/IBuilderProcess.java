// Stand-in for Baritone's IBuilderProcess, compile-only: builds a schematic at an origin.
package baritone.api.process;

import baritone.api.schematic.ISchematic;
import net.minecraft.class_2382;

public interface IBuilderProcess {
    void build(String name, ISchematic schematic, class_2382 origin);

    boolean isActive();

    void onLostControl();
}
