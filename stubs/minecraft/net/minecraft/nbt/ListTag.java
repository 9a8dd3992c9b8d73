// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** A list of tags; mixed element types are written wrapped in compounds under "" (as the game does). */
public final class ListTag extends AbstractList<Tag> implements Tag {
    /**
     * equals, hashCode and toString come from AbstractList, so a ListTag equals any List with
     * equal elements and prints as "[a, b]" with spaces, whereas the game's ListTag equals only
     * another ListTag and prints without spaces.
     */
    private final List<Tag> list;

    public ListTag() {
        this(new ArrayList<>());
    }

    ListTag(List<Tag> list) {
        this.list = list;
    }

    @Override
    public Tag get(int i) {
        return list.get(i);
    }

    @Override
    public Tag set(int i, Tag tag) {
        return list.set(i, tag);
    }

    @Override
    public void add(int i, Tag tag) {
        list.add(i, tag);
    }

    @Override
    public Tag remove(int i) {
        return list.remove(i);
    }

    @Override
    public int size() {
        return list.size();
    }

    public Optional<CompoundTag> getCompound(int i) {
        return i >= 0 && i < size() ? get(i).asCompound() : Optional.empty();
    }

    public CompoundTag getCompoundOrEmpty(int i) {
        return getCompound(i).orElseGet(CompoundTag::new);
    }

    public Optional<String> getString(int i) {
        return i >= 0 && i < size() ? get(i).asString() : Optional.empty();
    }

    public String getStringOr(int i, String fallback) {
        return getString(i).orElse(fallback);
    }

    public Optional<Integer> getInt(int i) {
        return i >= 0 && i < size() ? get(i).asInt() : Optional.empty();
    }

    public int getIntOr(int i, int fallback) {
        return getInt(i).orElse(fallback);
    }

    public Optional<Double> getDouble(int i) {
        return i >= 0 && i < size() ? get(i).asDouble() : Optional.empty();
    }

    public double getDoubleOr(int i, double fallback) {
        return getDouble(i).orElse(fallback);
    }

    byte elementType() {
        byte type = TAG_END;
        for (Tag t : list) {
            if (type == TAG_END) type = t.getId();
            else if (type != t.getId()) return TAG_COMPOUND;
        }
        return type;
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public ListTag copy() {
        List<Tag> c = new ArrayList<>(list.size());
        for (Tag t : list) c.add(t.copy());
        return new ListTag(c);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        byte type = elementType();
        out.writeByte(type);
        out.writeInt(list.size());
        for (Tag t : list) {
            if (type == TAG_COMPOUND && !(t instanceof CompoundTag)) {
                CompoundTag wrap = new CompoundTag();
                wrap.put("", t);
                t = wrap;
            }
            t.write(out);
        }
    }
}
