// Stand-in for Minecraft's NativeImageBackedTexture (intermediary class_1043): a named texture holding a NativeImage.
package net.minecraft;

import java.util.function.Supplier;

public class class_1043 {
    public final Supplier<String> nameSupplier;
    public final class_1011 image;

    public class_1043(Supplier<String> nameSupplier, class_1011 image) {
        this.nameSupplier = nameSupplier;
        this.image = image;
    }
}
