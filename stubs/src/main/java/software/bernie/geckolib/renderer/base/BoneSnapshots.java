// Stand-in for GeckoLib's BoneSnapshots: the bone snapshots of one render pass, by bone name.
package software.bernie.geckolib.renderer.base;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import software.bernie.geckolib.animation.state.BoneSnapshot;

public class BoneSnapshots {
    public final Map<String, BoneSnapshot> snapshots = new LinkedHashMap<>();

    public Optional<BoneSnapshot> get(String boneName) {
        return Optional.ofNullable(snapshots.get(boneName));
    }
}
