// Stand-in for Baritone's ISchematic, compile-only: the block wanted at each position of a box.
package baritone.api.schematic;

import java.util.List;

import net.minecraft.class_2680;

public interface ISchematic {
    class_2680 desiredState(int x, int y, int z, class_2680 current, List<class_2680> approxPlaceable);

    int widthX();

    int heightY();

    int lengthZ();
}
