package com.melvinia.block;

import com.melvinia.block.entity.MarkBlockEntity;
import com.melvinia.chalk.ChalkWeb;
import com.melvinia.item.ModItems;
import com.melvinia.util.AdvancementHelper;
import com.melvinia.util.ChalkColor;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.RedstoneSide;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/** A chalk mark on the floor: a drawn pattern, a dye colour, and redstone-style
 *  arms linking it to neighbouring marks. Its MarkBlockEntity holds what is laid
 *  on it. */
public class ChalkDustBlock extends Block implements EntityBlock {
    /** The mark's drawn shape. */
    public enum Pattern implements net.minecraft.util.StringRepresentable {
        /**
         * Declaration order is both the cycle order of next() and each constant's ordinal, so
         * reordering changes what a bare-hand click turns a mark into.
         */
        LINE("line"), CIRCLE("circle"), DIAMOND("diamond"), SQUARE("square");
        private final String name;

        Pattern(String name) { this.name = name; }

        @Override public String getSerializedName() { return name; }

        Pattern next() {
            Pattern[] all = values();
            // Wraps round: SQUARE is followed by LINE.
            return all[(ordinal() + 1) % all.length];
        }

        /** Whether a mark of this shape holds — a circle or a square. */
        public boolean holds() { return this == CIRCLE || this == SQUARE; }
    }

    public static final EnumProperty<Pattern> PATTERN =
            EnumProperty.create("pattern", Pattern.class);

    /** Set while the mark receives a redstone signal; it swaps line and diamond
     *  (see shapeOf) and makes the mark dormant. */
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    /** A stilled mark is dormant, like a powered one. */
    public static final BooleanProperty STILLED = BooleanProperty.create("stilled");

    /** The chalk's shape as it acts: powered, a line becomes a <b>diamond</b>
     *  and a diamond becomes a line. */
    public static Pattern shapeOf(net.minecraft.world.level.block.state.BlockState state) {
        // Anything that is not chalk acts as a line, so callers may pass any state.
        if (!(state.getBlock() instanceof ChalkDustBlock)) return Pattern.LINE;
        Pattern shape = state.getValue(PATTERN);
        if (!state.getValue(POWERED)) return shape;
        // Only line and diamond swap; a powered circle or square keeps its shape.
        return switch (shape) {
            case LINE -> Pattern.DIAMOND;
            case DIAMOND -> Pattern.LINE;
            default -> shape;
        };
    }

    /** Whether the block is a mark whose acting shape holds. */
    public static boolean holds(net.minecraft.world.level.block.state.BlockState state) {
        return state.getBlock() instanceof ChalkDustBlock
                && shapeOf(state).holds();
    }

    /** Whether the mark is shut down — powered, or stilled. */
    public static boolean dormant(net.minecraft.world.level.block.state.BlockState state) {
        return state.getBlock() instanceof ChalkDustBlock
                && (state.getValue(POWERED) || state.getValue(STILLED));
    }

    /** The chalk's hue — one of the sixteen dyes, so the placed mark is a block
     *  state like any other. */
    public static final EnumProperty<DyeColor> COLOR =
            EnumProperty.create("color", DyeColor.class);

    /** The dye nearest to an RGB colour. */
    public static DyeColor nearest(int rgb) {
        // Alpha bits are masked off, so only the RGB channels count.
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        DyeColor best = DyeColor.WHITE;
        // The first dye always beats this, so the WHITE start only names the type.
        int bestDist = Integer.MAX_VALUE;
        for (DyeColor dye : DyeColor.values()) {
            int dyeRgb = dye.getTextureDiffuseColor();
            int dr = ((dyeRgb >> 16) & 0xFF) - r;
            int dg = ((dyeRgb >> 8) & 0xFF) - g;
            int db = (dyeRgb & 0xFF) - b;
            // Squared RGB distance, at most 3 × 255² = 195075, well inside an int. Example: pure
            // red 0xFF0000 against a dye 0xB02E26 gives 79² + 46² + 38² = 9801.
            int dist = dr * dr + dg * dg + db * db;
            // Strict less-than: on a tie the dye earlier in DyeColor order wins.
            if (dist < bestDist) {
                bestDist = dist;
                best = dye;
            }
        }
        return best;
    }

    public static DyeColor colorOf(ItemStack stack) {
        java.util.OptionalInt rgb = ChalkColor.of(stack);
        // Chalk with no colour of its own counts as white.
        return rgb.isEmpty() ? DyeColor.WHITE : nearest(rgb.getAsInt());
    }

    /** Tint a stack to the given colour; white clears the tint. */
    public static ItemStack dyed(ItemStack stack, DyeColor color) {
        // This changes the given stack and returns it, so callers can pass drops straight through.
        // A white stack carries no colour component at all.
        if (color == DyeColor.WHITE) {
            stack.remove(DataComponents.DYED_COLOR);
        } else {
            // The mask drops the alpha byte and keeps the stored colour to 24-bit RGB.
            stack.set(DataComponents.DYED_COLOR,
                    new net.minecraft.world.item.component.DyedItemColor(color.getTextureDiffuseColor() & 0xFFFFFF));
        }
        return stack;
    }

    /** Per-side links to neighbouring marks, drawn like redstone wire. */
    public static final EnumProperty<RedstoneSide> NORTH = BlockStateProperties.NORTH_REDSTONE;
    public static final EnumProperty<RedstoneSide> EAST = BlockStateProperties.EAST_REDSTONE;
    public static final EnumProperty<RedstoneSide> SOUTH = BlockStateProperties.SOUTH_REDSTONE;
    public static final EnumProperty<RedstoneSide> WEST = BlockStateProperties.WEST_REDSTONE;

    /** A diamond severs — its arms link nowhere. */
    private static boolean severed(net.minecraft.world.level.block.state.BlockState state) {
        return state.getBlock() instanceof ChalkDustBlock && shapeOf(state) == Pattern.DIAMOND;
    }

    /** A chalk block that links: any mark but a diamond. */
    public static boolean isMark(net.minecraft.world.level.block.state.BlockState state) {
        return state.getBlock() instanceof ChalkDustBlock && !severed(state);
    }

    /** Where the linking mark on one side lies, following redstone wire's step
     *  rules: 0 level, 1 one block up, -1 one block down — null when there is none. */
    public static Integer step(net.minecraft.world.level.BlockGetter getter,
                               BlockPos pos, Direction dir) {
        // Checks run in order: a level mark wins over one a step up, and a step up wins over a
        // step down.
        BlockPos neighbor = pos.relative(dir);
        if (isMark(getter.getBlockState(neighbor))) {
            return 0;
        }
        // As with redstone wire, a conductor directly above this mark blocks the step up.
        boolean openAbove = !getter.getBlockState(pos.above())
                .isRedstoneConductor(getter, pos.above());
        if (openAbove && isMark(getter.getBlockState(neighbor.above()))) {
            return 1;
        }
        // Likewise, a conductor beside the mark blocks the step down.
        if (!getter.getBlockState(neighbor).isRedstoneConductor(getter, neighbor)
                && isMark(getter.getBlockState(neighbor.below()))) {
            return -1;
        }
        return null;
    }

    public static RedstoneSide connection(net.minecraft.world.level.BlockGetter getter,
                                          BlockPos pos, Direction dir) {
        // Reads the state already in the world; placement passes its own state instead.
        return connection(getter, pos, dir, getter.getBlockState(pos));
    }

    /** How the arm on one side links — to a mark, or to a ritual footprint
     *  beside it. */
    public static RedstoneSide connection(net.minecraft.world.level.BlockGetter getter,
                                          BlockPos pos, Direction dir,
                                          net.minecraft.world.level.block.state.BlockState state) {
        // A diamond, including a powered line, links nowhere whatever its neighbours are.
        if (severed(state)) return RedstoneSide.NONE;
        Integer step = step(getter, pos, dir);
        if (step != null) {
            // A step up draws as UP; level and step-down links both draw as SIDE.
            return step > 0 ? RedstoneSide.UP : RedstoneSide.SIDE;
        }
        BlockPos far = pos.relative(dir);
        // Footprints are only looked up through a real Level; any other getter never links to one.
        boolean lent = getter instanceof net.minecraft.world.level.Level level
                && com.melvinia.entity.RitualEntity.footprintAt(level, far) != null;
        if (lent) {
            return RedstoneSide.SIDE;
        }
        return RedstoneSide.NONE;
    }

    /** Recomputes the arms of every mark within the radius, one block up or
     *  down included. */
    public static void refreshArmsAround(net.minecraft.world.level.Level level,
                                         BlockPos origin, int radius) {
        // Scans (2r+1)² columns three blocks tall, so radius 1 checks 27 positions. A negative
        // radius checks none.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // ±1 reaches marks linked by a step up or down.
                for (int dy = -1; dy <= 1; dy++) {
                    BlockPos pos = origin.offset(dx, dy, dz);
                    net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
                    if (!(state.getBlock() instanceof ChalkDustBlock)) {
                        continue;
                    }
                    net.minecraft.world.level.block.state.BlockState next = state;
                    for (Direction dir : Direction.Plane.HORIZONTAL) {
                        next = next.setValue(arm(dir), connection(level, pos, dir));
                    }
                    // setValue hands back the same state when nothing changed, so unchanged marks
                    // are not rewritten. Flag 3 updates neighbours and sends the change to
                    // clients.
                    if (next != state) {
                        level.setBlock(pos, next, 3);
                    }
                }
            }
        }
    }

    static EnumProperty<RedstoneSide> arm(Direction dir) {
        return switch (dir) {
            case NORTH -> NORTH;
            case EAST -> EAST;
            case SOUTH -> SOUTH;
            case WEST -> WEST;
            // Only horizontal sides have arms; UP or DOWN is a caller error.
            default -> throw new IllegalArgumentException("no arm " + dir);
        };
    }

    /**
     * A 14×14-pixel pad half a pixel thick, with a one-pixel margin on each side.
     */
    private static final VoxelShape SHAPE = Block.box(1, 0, 1, 15, 0.5, 15);

    public ChalkDustBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState()
                .setValue(PATTERN, Pattern.LINE)
                .setValue(POWERED, false)
                .setValue(STILLED, false)
                .setValue(COLOR, DyeColor.WHITE)
                .setValue(NORTH, RedstoneSide.NONE)
                .setValue(EAST, RedstoneSide.NONE)
                .setValue(SOUTH, RedstoneSide.NONE)
                .setValue(WEST, RedstoneSide.NONE));
    }

    @Override
    protected void createBlockStateDefinition(
            StateDefinition.Builder<net.minecraft.world.level.block.Block, net.minecraft.world.level.block.state.BlockState> builder) {
        builder.add(PATTERN, COLOR, POWERED, STILLED, NORTH, EAST, SOUTH, WEST);
    }

    @Override
    public net.minecraft.world.level.block.state.BlockState getStateForPlacement(
            net.minecraft.world.item.context.BlockPlaceContext context) {
        // The hue is the stack's; the mark is laid already powered if it has a signal.
        var state = defaultBlockState()
                .setValue(COLOR, colorOf(context.getItemInHand()))
                .setValue(POWERED, context.getLevel().hasNeighborSignal(context.getClickedPos()));
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            // Arms are worked out from the state being placed, so a line laid onto a signal is
            // already severed and starts with no arms.
            state = state.setValue(arm(dir), connection(context.getLevel(),
                    context.getClickedPos(), dir, state));
        }
        return state;
    }

    /** The taller shape used while a glyph mark carries actives. */
    private static final VoxelShape SPIRE = Shapes.or(SHAPE, Block.box(5, 8, 5, 11, 17, 11));

    @Override
    public List<ItemStack> getDrops(BlockState state, LootParams.Builder builder) {
        List<ItemStack> drops = super.getDrops(state, builder);
        // A broken mark drops its chalk in the mark's colour.
        for (ItemStack stack : drops) {
            // Only the chalk item is tinted; any other drop is left as it is.
            if (stack.is(ModBlocks.CHALK_DUST.asItem())) {
                dyed(stack, state.getValue(COLOR));
            }
        }
        return drops;
    }

    @Override
    protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
        return dyed(super.getCloneItemStack(level, pos, state, includeData), state.getValue(COLOR));
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
                                     BlockPos pos, Direction direction, BlockPos neighborPos,
                                     BlockState neighborState, RandomSource random) {
        // The mark pops to air once its support goes.
        if (direction == Direction.DOWN && !state.canSurvive(level, pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        // A neighbour changed: recompute every arm.
        if (level instanceof net.minecraft.world.level.Level world) {
            var next = state;
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                next = next.setValue(arm(dir), connection(world, pos, dir));
            }
            // Any change to the arms wakes the chalk web.
            if (next != state && world instanceof ServerLevel server) {
                com.melvinia.chalk.ChalkWeb.bump(server, pos);
            }
            return next;
        }
        return super.updateShape(state, level, ticks, pos, direction, neighborPos, neighborState, random);
    }

    /** Like redstone wire: marks a step up or down that this mark's arms reach
     *  are told their neighbour's shape changed. */
    @Override
    protected void updateIndirectNeighbourShapes(BlockState state, net.minecraft.world.level.LevelAccessor level,
                                                 BlockPos pos, int flags, int recursionLeft) {
        BlockPos.MutableBlockPos plane = new BlockPos.MutableBlockPos();
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            // Skips unlinked sides and sides that link level. Only step-up, step-down or footprint
            // links go on.
            if (state.getValue(arm(dir)) == RedstoneSide.NONE
                    || isMark(level.getBlockState(pos.relative(dir)))) {
                continue;
            }
            for (Direction step : new Direction[]{Direction.DOWN, Direction.UP}) {
                plane.setWithOffset(pos, dir).move(step);
                if (isMark(level.getBlockState(plane))) {
                    // home is the block straight above or below this mark. The diagonal mark is
                    // told its neighbour on that side changed, so its updateShape recomputes its
                    // arms.
                    BlockPos home = plane.relative(dir.getOpposite());
                    level.neighborShapeChanged(dir.getOpposite(), plane.immutable(), home,
                            level.getBlockState(home), flags, recursionLeft);
                }
            }
        }
    }

    /** A newly laid mark wakes the chalk web. */
    @Override
    protected void onPlace(BlockState state, net.minecraft.world.level.Level level, BlockPos pos,
                           net.minecraft.world.level.block.state.BlockState oldState, boolean movedByPiston) {
        // Pattern, colour and power changes also come through here with this block as oldState;
        // those paths bump the web themselves.
        if (!oldState.is(this)) {
            com.melvinia.chalk.ChalkWeb.bump(level, pos);
        }
        super.onPlace(state, level, pos, oldState, movedByPiston);
    }

    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter getter, BlockPos pos) {
        // The stylus erases in one stroke; anything else breaks it normally.
        return player.getMainHandItem().is(ModItems.STYLUS) ? 1.0F
                : super.getDestroyProgress(state, player, getter, pos);
    }

    /** Sets the drawn pattern and recomputes the arms; a holding shape makes
     *  sure its MarkBlockEntity has a number. */
    public static void setPattern(ServerLevel level, BlockPos pos, Pattern pattern) {
        var state = level.getBlockState(pos);
        // No-op, with no bump, when the block is not chalk or already has this pattern.
        if (!(state.getBlock() instanceof ChalkDustBlock) || state.getValue(PATTERN) == pattern) {
            return;
        }
        state = state.setValue(PATTERN, pattern);
        // A diamond severs: no arm crosses it.
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            // Uses the new state, so a line set while powered is severed at once.
            state = state.setValue(arm(dir),
                    severed(state) ? RedstoneSide.NONE : connection(level, pos, dir, state));
        }
        level.setBlockAndUpdate(pos, state);
        // holds() is tested on the drawn pattern, not the acting shape.
        if (pattern.holds() && level.getBlockEntity(pos) instanceof MarkBlockEntity mark) {
            mark.ensureNumber(level);
        }
        com.melvinia.chalk.ChalkWeb.bump(level, pos);
    }

    @Override
    public net.minecraft.world.level.block.entity.BlockEntity newBlockEntity(
            BlockPos pos, BlockState state) {
        return new MarkBlockEntity(pos, state);
    }

    /** Tracks the redstone signal in POWERED and recomputes the arms to match. */
    @Override
    protected void neighborChanged(BlockState state, net.minecraft.world.level.Level level, BlockPos pos,
                                   Block block, @Nullable Orientation orientation, boolean movedByPiston) {
        if (level.isClientSide()) return;
        boolean powered = level.hasNeighborSignal(pos);
        // Only a change of signal does anything; repeated updates at the same level are ignored.
        if (powered == state.getValue(POWERED)) return;
        if (!(level instanceof ServerLevel server)) return;
        var next = state.setValue(POWERED, powered);
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            // Power swaps line and diamond, which changes severance, so arms follow the new state.
            next = next.setValue(arm(dir), connection(server, pos, dir, next));
        }
        server.setBlockAndUpdate(pos, next);
        com.melvinia.chalk.ChalkWeb.bump(server, pos);
    }

    /** Bare-handed use: clicking the upper half of a glyph with actives takes
     *  them back; otherwise the mark gives back what it holds; otherwise the
     *  pattern cycles to the next shape. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, net.minecraft.world.level.Level level,
                                               BlockPos pos, Player player, BlockHitResult hit) {
        // Only an empty main hand acts here; anything held passes.
        if (!player.getItemInHand(InteractionHand.MAIN_HAND).isEmpty()) {
            return InteractionResult.PASS;
        }
        // The client reports success so the hand swings, and the server does the work.
        if (!(level instanceof ServerLevel server)) {
            return InteractionResult.SUCCESS;
        }
        // More than half a block above the base can only be the spire, so a click on the flat mark
        // never takes actives.
        if (hit.getLocation().y - pos.getY() > 0.5
                && server.getBlockEntity(pos) instanceof MarkBlockEntity mark
                && mark.isGlyph() && !mark.act().isEmpty()) {
            player.getInventory().placeItemBackInInventory(mark.takeActives(), net.minecraft.util.Prediction.SERVER_ONLY);
            server.playSound(null, pos, net.minecraft.sounds.SoundEvents.ITEM_PICKUP,
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.5f, 1.7f);
            return InteractionResult.SUCCESS;
        }
        if (server.getBlockEntity(pos) instanceof MarkBlockEntity mark && !mark.isEmpty()) {
            for (net.minecraft.world.item.ItemStack back : mark.surrender()) {
                player.getInventory().placeItemBackInInventory(back, net.minecraft.util.Prediction.SERVER_ONLY);
            }
            server.playSound(null, pos, net.minecraft.sounds.SoundEvents.ITEM_PICKUP,
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.5f, 1.6f);
            return InteractionResult.SUCCESS;
        }
        // Cycles from the acting shape: a powered line acts as a diamond and so becomes a square.
        setPattern(server, pos, shapeOf(state).next());
        server.playSound(null, pos, net.minecraft.sounds.SoundEvents.CALCITE_HIT,
                net.minecraft.sounds.SoundSource.BLOCKS, 0.6f, 1.4f);
        return InteractionResult.SUCCESS;
    }

    /** Chalk recolours the mark; anything else is laid on it, turning a line or
     *  diamond into a circle first. */
    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        if (stack.is(ModItems.CHALK)) {
            DyeColor color = colorOf(stack);
            if (state.getValue(COLOR) == color) {
                // Chalk of the mark's own colour falls back to bare-hand use.
                return InteractionResult.TRY_WITH_EMPTY_HAND;
            }
            if (!level.isClientSide()) {
                level.setBlock(pos, state.setValue(COLOR, color), 3);
                stack.consume(1, player);
                ChalkWeb.bump(level, pos);
            }
            // Runs on both sides; the client plays it for this player, and the server for everyone
            // else.
            level.playSound(player, pos, SoundEvents.CALCITE_PLACE, SoundSource.BLOCKS, 0.8f, 1.4f);
            return InteractionResult.SUCCESS;
        }
        if (!(level instanceof ServerLevel server)) {
            return InteractionResult.SUCCESS;
        }
        // A powered mark takes nothing, but the click still counts as handled.
        if (state.getValue(POWERED)) {
            return InteractionResult.SUCCESS;
        }
        // A stilled line or diamond keeps its shape. This runs before the offer, so the circle
        // stays even if the item is then refused.
        if (!shapeOf(state).holds() && !state.getValue(STILLED)) {
            setPattern(server, pos, Pattern.CIRCLE);
        }
        if (server.getBlockEntity(pos) instanceof MarkBlockEntity mark) {
            if (mark.refusesAsPassive(stack)) {
                player.sendOverlayMessage(Component.translatable("melvinia.mark.empowered_passive"));
                return InteractionResult.SUCCESS;
            }
            // Read before consume, which may empty the stack and make stack.is() false.
            boolean string = stack.is(Items.STRING);
            boolean ash = stack.is(ModItems.SOUL_ASH);
            int taken = mark.offer(stack);
            // Nothing taken lets bare-hand use run instead.
            if (taken <= 0) {
                return InteractionResult.TRY_WITH_EMPTY_HAND;
            }
            stack.consume(taken, player);
            if (string && player instanceof ServerPlayer serverPlayer) {
                AdvancementHelper.grant(serverPlayer, "book/string_laid", "laid");
            }
            if (ash && player instanceof ServerPlayer serverPlayer) {
                AdvancementHelper.grant(serverPlayer, "book/ash_laid", "laid");
            }
            server.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.8f, 1.2f);
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    @Override
    protected VoxelShape getShape(BlockState state, net.minecraft.world.level.BlockGetter level,
                                  BlockPos pos, CollisionContext context) {
        // The spire shows while a glyph carries actives.
        if (level.getBlockEntity(pos) instanceof MarkBlockEntity mark
                && mark.isGlyph() && !mark.act().isEmpty()) {
            // Reaches a pixel above the block's top.
            return SPIRE;
        }
        return SHAPE;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return canRest(level, pos);
    }

    /** Chalk rests on a sturdy top face, or on a hopper. */
    public static boolean canRest(LevelReader level, BlockPos pos) {
        BlockPos below = pos.below();
        var hold = level.getBlockState(below);
        // A hopper also holds chalk, whatever its top face reports.
        return hold.isFaceSturdy(level, below, Direction.UP) || hold.is(Blocks.HOPPER);
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        // A removed mark wakes the chalk web.
        com.melvinia.chalk.ChalkWeb.bump(level, pos);
        // The web is bumped before the default removal handling runs.
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
    }
}
