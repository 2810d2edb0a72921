// Stand-in for Minecraft's Vec3i (intermediary class_2382): plain integer vector.
package net.minecraft;

public class class_2382 implements Comparable<class_2382> {
    private final int x;
    private final int y;
    private final int z;

    public class_2382(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int method_10263() {
        return this.x;
    }

    public int method_10264() {
        return this.y;
    }

    public int method_10260() {
        return this.z;
    }

    /** Squared distance between the two positions. */
    public double method_10262(class_2382 other) {
        double dx = this.x - other.x;
        double dy = this.y - other.y;
        double dz = this.z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** Whether the block's center lies closer than distance to the point. */
    public boolean method_19769(class_243 pos, double distance) {
        double dx = this.x + 0.5 - pos.field_1352;
        double dy = this.y + 0.5 - pos.field_1351;
        double dz = this.z + 0.5 - pos.field_1350;
        return dx * dx + dy * dy + dz * dz < distance * distance;
    }

    @Override
    public int compareTo(class_2382 other) {
        if (this.y != other.y) {
            return Integer.compare(this.y, other.y);
        }
        if (this.z != other.z) {
            return Integer.compare(this.z, other.z);
        }
        return Integer.compare(this.x, other.x);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2382 v && v.x == this.x && v.y == this.y && v.z == this.z;
    }

    @Override
    public int hashCode() {
        return (this.y + this.z * 31) * 31 + this.x;
    }

    @Override
    public String toString() {
        // Prints as [x, y, z]; the game prints the class name followed by {x=…, y=…, z=…}.
        return "[" + this.x + ", " + this.y + ", " + this.z + "]";
    }
}
