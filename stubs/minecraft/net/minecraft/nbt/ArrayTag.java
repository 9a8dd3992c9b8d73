// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.Objects;

// The part the byte, int and long array tags share: the array, compared, hashed and shown by content.
abstract class ArrayTag<A> implements Tag {
    final A data;

    ArrayTag(A data) {
        this.data = data;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && Objects.deepEquals(data, ((ArrayTag<?>) o).data);
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(new Object[] {data});
    }

    @Override
    public String toString() {
        String s = Arrays.deepToString(new Object[] {data});
        return s.substring(1, s.length() - 1);
    }
}
