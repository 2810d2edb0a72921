// Stand-in for Minecraft's EntityRenderState (intermediary class_10017): plain fields copied from an entity for drawing.
// Like GeckoLib does in the game, every render state also carries GeckoLib data (in a map).
package net.minecraft;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import software.bernie.geckolib.constant.dataticket.DataTicket;
import software.bernie.geckolib.renderer.base.GeoRenderState;

public class class_10017 implements GeoRenderState {
    public double field_53325;
    public double field_53326;
    public double field_53327;
    public List<class_10018> field_60160;
    public int field_61820;
    public int field_61821;
    private final Map<DataTicket<?>, Object> geckolibData = new HashMap<>();

    @Override
    public Map<DataTicket<?>, Object> getDataMap() {
        return geckolibData;
    }

    /** One leash drawn from this entity: offset, both ends, light at both ends, and whether it sags. */
    public static class class_10018 {
        public class_243 field_53339 = class_243.field_1353;
        public class_243 field_53340 = class_243.field_1353;
        public class_243 field_53341 = class_243.field_1353;
        public int field_53342;
        public int field_53343;
        public int field_53344;
        public int field_53345;
        public boolean field_60161 = true;
    }
}
