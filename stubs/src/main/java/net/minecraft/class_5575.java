// Stand-in for Minecraft's TypeFilter (intermediary class_5575): picks out objects of one class.
package net.minecraft;

public interface class_5575<B, T extends B> {
    T downcast(B obj);

    static <B, T extends B> class_5575<B, T> method_31795(Class<T> type) {
        return new class_5575<>() {
            @Override
            public T downcast(B obj) {
                return type.isInstance(obj) ? type.cast(obj) : null;
            }
        };
    }
}
