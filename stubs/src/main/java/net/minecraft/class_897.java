// Stand-in for Minecraft's EntityRenderer (intermediary class_897): turns an entity into a render state; drawing does nothing.
package net.minecraft;

public abstract class class_897<T extends class_1297, S extends class_10017> {
    protected class_897(class_5617.class_5618 context) {
    }

    /** Creates an empty render state. */
    public abstract S method_55269();

    /** Copies the entity's position into the state. */
    public void method_62354(T entity, S state, float tickDelta) {
        class_243 pos = entity.method_30950(tickDelta);
        state.field_53325 = pos.field_1352;
        state.field_53326 = pos.field_1351;
        state.field_53327 = pos.field_1350;
    }

    public final S method_62425(T entity, float tickDelta) {
        S state = method_55269();
        method_62354(entity, state, tickDelta);
        return state;
    }

    public boolean method_3933(T entity, class_4604 frustum, double x, double y, double z) {
        // Only the frustum test; Minecraft also checks render distance first.
        return frustum.method_23093(entity.method_5829());
    }

    public void method_3936(S state, class_4587 matrices, class_11659 queue, class_12075 cameraState) {
    }

    public class_243 method_23169(S state) {
        return class_243.field_1353;
    }
}
