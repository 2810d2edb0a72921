// Stand-in for Minecraft's ClientWorld (intermediary class_638): the client's view of the server world it mirrors
// (client and server share one process). Entity, block and light look-ups read the server world; the local player's
// id gives the client's own player entity.
package net.minecraft;

import java.util.List;
import java.util.function.Predicate;

public class class_638 extends class_1937 {
    private final class_1937 serverWorld;

    public class_638(class_1937 serverWorld) {
        super(serverWorld.method_27983(), true);
        this.serverWorld = serverWorld;
    }

    @Override
    public class_1297 method_8469(int id) {
        class_746 player = class_310.method_1551().field_1724;
        return player != null && player.method_5628() == id ? player : serverWorld.method_8469(id);
    }

    @Override
    public <T extends class_1297> List<T> method_8390(Class<T> type, class_238 box, Predicate<? super T> predicate) {
        return serverWorld.method_8390(type, box, predicate);
    }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        return serverWorld.method_8320(pos);
    }

    @Override
    public int method_8314(class_1944 type, class_2338 pos) {
        return serverWorld.method_8314(type, pos);
    }
}
