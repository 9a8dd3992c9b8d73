// Stand-in for Minecraft 26.x (common side): a template read from structure NBT (its size, and its blocks from the palette; block entity data and entities are not read).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class StructureTemplate {
    private Vec3i size = Vec3i.ZERO;
    private final List<StructureBlockInfo> blocks = new ArrayList<>();

    public Vec3i getSize() { return size; }

    /** {size: [x, y, z], palette: [block state], blocks: [{pos: [x, y, z], state: palette index}]}. */
    public void load(HolderGetter<Block> blockLookup, CompoundTag tag) {
        ListTag s = tag.getListOrEmpty("size");
        size = new Vec3i(s.getIntOr(0, 0), s.getIntOr(1, 0), s.getIntOr(2, 0));
        ListTag palette = tag.getListOrEmpty("palette");
        ListTag list = tag.getListOrEmpty("blocks");
        for (int i = 0; i < list.size(); i++) {
            CompoundTag b = list.getCompoundOrEmpty(i);
            ListTag p = b.getListOrEmpty("pos");
            BlockState state = NbtUtils.readBlockState(blockLookup, palette.getCompoundOrEmpty(b.getIntOr("state", 0)));
            blocks.add(new StructureBlockInfo(new BlockPos(p.getIntOr(0, 0), p.getIntOr(1, 0), p.getIntOr(2, 0)), state, null));
        }
    }

    /** The box the template covers once turned by the settings' rotation (about their pivot) and moved to offset. */
    public BoundingBox getBoundingBox(StructurePlaceSettings settings, BlockPos offset) {
        BlockPos a = transform(BlockPos.ZERO, settings).offset(offset);
        BlockPos b = transform(new BlockPos(size.getX() - 1, size.getY() - 1, size.getZ() - 1), settings).offset(offset);
        return new BoundingBox(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()),
                Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
    }

    /**
     * Each block that, turned and moved as in getBoundingBox, lies inside box: passed through the processors in order (null
     * drops it), then set with its state turned too.
     */
    public void placeInWorld(ServerLevelAccessor level, BlockPos offset, BlockPos pivot, StructurePlaceSettings settings, BoundingBox box, int flags) {
        for (StructureBlockInfo original : blocks) {
            BlockPos at = transform(original.pos(), settings).offset(offset);
            if (!box.isInside(at)) continue;
            StructureBlockInfo info = new StructureBlockInfo(at, original.state(), original.nbt());
            for (StructureProcessor processor : settings.getProcessors()) {
                if (info != null) info = processor.process(level, pivot, offset, original, info, settings, this);
            }
            if (info != null) level.setBlock(info.pos(), info.state().rotate(settings.getRotation()), flags);
        }
    }

    /** A quarter turn clockwise (seen from above) takes east to south: (dx, dz) about the pivot becomes (-dz, dx). */
    private static BlockPos transform(BlockPos pos, StructurePlaceSettings settings) {
        BlockPos pivot = settings.getRotationPivot();
        int dx = pos.getX() - pivot.getX(), dz = pos.getZ() - pivot.getZ();
        return switch (settings.getRotation()) {
            case CLOCKWISE_90 -> new BlockPos(pivot.getX() - dz, pos.getY(), pivot.getZ() + dx);
            case CLOCKWISE_180 -> new BlockPos(pivot.getX() - dx, pos.getY(), pivot.getZ() - dz);
            case COUNTERCLOCKWISE_90 -> new BlockPos(pivot.getX() + dz, pos.getY(), pivot.getZ() - dx);
            case NONE -> pos;
        };
    }

    public record StructureBlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {}
}
