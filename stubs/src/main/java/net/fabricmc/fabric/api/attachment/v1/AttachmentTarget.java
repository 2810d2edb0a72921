// Stand-in for Fabric API's AttachmentTarget (implemented by entities): get and set attached values.
package net.fabricmc.fabric.api.attachment.v1;

public interface AttachmentTarget {
    default <A> A getAttachedOrCreate(AttachmentType<A> type) {
        synchronized (type.values) {
            return type.values.computeIfAbsent(this, target -> type.initializer().get());
        }
    }

    default <A> A setAttached(AttachmentType<A> type, A value) {
        synchronized (type.values) {
            return value == null ? type.values.remove(this) : type.values.put(this, value);
        }
    }
}
