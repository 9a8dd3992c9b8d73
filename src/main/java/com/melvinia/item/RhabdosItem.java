/*
 * Keeps all of the rod's state in stack components: a consecrated flag, an empowered flag and a
 * stored Numen amount, read and written only through the static helpers so other code can work on
 * any stack. Block clicks reach useOn, which hands them to gripOnBlock, and air clicks reach use.
 * When the block path returns PASS the game falls back to use, so a sneaking block click in BOLT
 * mode, or on an unpourable block in POUR mode, still reaches the air-click branch. Holding the
 * rod runs through use starting item use, then onUseTick on each server tick, then releaseUsing
 * clearing channel and consecration state.
 */
package com.melvinia.item;

import com.melvinia.block.ModBlocks;
import com.melvinia.component.ModComponents;
import com.melvinia.reveal.RevealColors;
import com.melvinia.transport.AthanorTransform;
import com.melvinia.transport.NumenPort;
import com.melvinia.transport.RhabdosMode;
import com.melvinia.transport.SunstoneTransform;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Rhabdos, a rod that holds Numen. An unconsecrated rod is consecrated by
 * holding it toward open sky. Once consecrated, a plain right-click channels,
 * and a sneaking right-click acts according to the rod's mode: pouring into a
 * block, placing a Numen Wisp, or firing a Numen bolt.
 */
public class RhabdosItem extends Item {

    /**
     * Base Numen capacity, doubled for empowered rods by capacity(). wispCost also returns it, so
     * a plain rod must be completely full to place a wisp.
     */
    public static final double CAPACITY = 300.0;

    public RhabdosItem(Properties properties) {
        super(properties);
    }

    /**
     * Empty stacks are rejected first, so an empty hand never counts as a rod.
     */
    public static boolean isRhabdos(ItemStack stack) {
        return !stack.isEmpty() && stack.getItem() instanceof RhabdosItem;
    }

    public static boolean isConsecrated(ItemStack stack) {
        // Boolean.TRUE.equals treats a missing component (null) as false, so a freshly made rod
        // reads as unconsecrated.
        return Boolean.TRUE.equals(stack.get(ModComponents.RHABDOS_CONSECRATED));
    }

    public static void consecrate(ItemStack stack) {
        stack.set(ModComponents.RHABDOS_CONSECRATED, true);
    }

    /**
     * Empowered rods hold twice as much and can pour into blocks.
     */
    public static boolean isEmpowered(ItemStack stack) {
        // The same null-safe read as isConsecrated: no component means not empowered.
        return Boolean.TRUE.equals(stack.get(ModComponents.RHABDOS_EMPOWERED));
    }

    public static void empower(ItemStack stack) {
        stack.set(ModComponents.RHABDOS_EMPOWERED, true);
    }

    @Override
    public Component getName(ItemStack stack) {
        return isEmpowered(stack)
                ? Component.translatable("item.melvinia.rhabdos.empowered")
                : super.getName(stack);
    }

    /** 300 by default, 600 once empowered. */
    public static double capacity(ItemStack stack) {
        return isEmpowered(stack) ? CAPACITY * 2 : CAPACITY;
    }

    /** Numen spent to place one wisp. */
    public static double wispCost(ItemStack stack) {
        // Ignores the stack, so the cost is 300 on every rod: a plain full rod (300) can place one
        // wisp, and a full empowered rod (600) can place two.
        return CAPACITY;
    }

    public static double stored(ItemStack stack) {
        var v = stack.get(ModComponents.NUMEN_HELD);
        // An absent component reads as zero, which matches setStored removing the component
        // instead of writing 0.0.
        return v == null ? 0.0 : v;
    }

    public static void setStored(ItemStack stack, double amount) {
        // Clamps into [0, capacity] using the capacity at call time; on a plain rod 350 becomes
        // 300 and -20 becomes 0.
        double clamped = Math.max(0.0, Math.min(capacity(stack), amount));
        // Zero is stored as the absence of NUMEN_HELD, so an emptied rod's stack carries no amount
        // entry at all.
        if (clamped <= 0.0) {
            stack.remove(ModComponents.NUMEN_HELD);
        } else {
            stack.set(ModComponents.NUMEN_HELD, clamped);
        }
    }

    public static boolean isFull(ItemStack stack) {
        // Uses >= so exactly reaching capacity counts as full; values written through setStored
        // never exceed capacity.
        return stored(stack) >= capacity(stack);
    }

    /**
     * Pouring: a full, empowered, consecrated rod used on a furnace or a pure
     * calcite block spends the transform's cost and transforms the block.
     */
    public static net.minecraft.world.InteractionResult tryPour(
            Level level, Player player, InteractionHand hand, BlockPos pos, Direction face) {
        // The player can be null when the call comes from a UseOnContext, so this is checked
        // before the hand is read.
        if (player == null || player.isSpectator()) return net.minecraft.world.InteractionResult.PASS;
        ItemStack stack = player.getItemInHand(hand);
        // PASS on an unqualified rod leaves the click to other handlers, including the fallback to
        // use().
        if (!isRhabdos(stack) || !isConsecrated(stack) || !isEmpowered(stack)) {
            return net.minecraft.world.InteractionResult.PASS;
        }
        BlockState state = level.getBlockState(pos);
        NumenPort.Transform transform = transformFor(state);
        // Only furnaces and pure calcite have a transform; any other block passes.
        if (transform == null) return net.minecraft.world.InteractionResult.PASS;
        // A pour needs a full rod.
        if (!isFull(stack)) {
            // The message is sent only server-side, but CONSUME is returned on both sides so the
            // click counts as used either way.
            if (player instanceof ServerPlayer sp) {
                sp.sendOverlayMessage(Component.translatable("message.melvinia.rhabdos.not_full"));
            }
            return net.minecraft.world.InteractionResult.CONSUME;
        }
        // canApply runs only on the server. On the client this branch and the next are skipped,
        // and the method returns SUCCESS.
        if (level instanceof ServerLevel serverLevel
                && !transform.canApply(serverLevel, pos)) {
            if (player instanceof ServerPlayer sp) {
                sp.sendOverlayMessage(Component.translatable("message.melvinia.rhabdos.no_room_above"));
            }
            return net.minecraft.world.InteractionResult.CONSUME;
        }
        if (level instanceof ServerLevel serverLevel
                && transform.canApply(serverLevel, pos) && player instanceof ServerPlayer sp) {
            // World-interaction permission, game-mode block restrictions and the BEFORE break
            // event can each veto the pour; a veto returns PASS and the charge is left untouched.
            if (!serverLevel.mayInteract(sp, pos)
                    || sp.blockActionRestricted(serverLevel, pos, sp.gameMode.getGameModeForPlayer())
                    || !com.melvinia.platform.fabric.event.player.PlayerBlockBreakEvents.BEFORE.invoker()
                    .beforeBlockBreak(serverLevel, sp, pos, serverLevel.getBlockState(pos),
                            serverLevel.getBlockEntity(pos))) {
                return net.minecraft.world.InteractionResult.PASS;
            }
            // The state is captured before apply, so both the reported block name and the AFTER
            // event see the original block rather than the result.
            BlockState oldState = serverLevel.getBlockState(pos);
            double before = stored(stack);
            // The charge is deducted before the block changes. If the cost exceeds the stored
            // amount, setStored clamps the result to zero.
            setStored(stack, before - transform.cost());
            // Intensity is the share of the held charge that the pour spends.
            com.melvinia.transport.RhabdosChannel.pourWord(
                    sp, 0, pos.asLong(),
                    (float) Math.min(1.0, transform.cost() / Math.max(1.0, before)),
                    oldState.getBlock().getName().getString(), face);
            transform.apply(serverLevel, pos);
            // The AFTER break event fires with the pre-pour state and a null block entity.
            com.melvinia.platform.fabric.event.player.PlayerBlockBreakEvents.AFTER.invoker()
                    .afterBlockBreak(serverLevel, sp, pos, oldState, null);
        }
        // Returned on the client for any full rod on a pourable block, and on the server after a
        // completed pour.
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    /** The pourable blocks: furnace → athanor, pure calcite → sunstone. */
    private static NumenPort.Transform transformFor(BlockState state) {
        if (state.is(Blocks.FURNACE)) return AthanorTransform.INSTANCE;
        if (state.is(ModBlocks.PURE_CALCITE)) return SunstoneTransform.INSTANCE;
        // Null means the block is not pourable, and tryPour answers PASS.
        return null;
    }

    @Override
    public net.minecraft.world.InteractionResult useOn(UseOnContext context) {
        return gripOnBlock(context.getLevel(), context.getPlayer(),
                context.getHand(), context.getClickedPos(), context.getClickedFace());
    }

    /** Sneaking use of a consecrated rod on a block: pours in POUR mode, places a
     *  wisp in WISP mode when enough is stored. Returns PASS for anything else
     *  (not sneaking, not a rod, unconsecrated, other modes). */
    public static net.minecraft.world.InteractionResult gripOnBlock(
            Level level, Player player, InteractionHand hand, BlockPos pos, Direction face) {
        if (player == null || player.isSpectator()) return net.minecraft.world.InteractionResult.PASS;
        // Plain clicks pass, so use() can start channelling instead.
        if (!player.isShiftKeyDown()) return net.minecraft.world.InteractionResult.PASS;
        ItemStack stack = player.getItemInHand(hand);
        if (!isRhabdos(stack) || !isConsecrated(stack)) {
            return net.minecraft.world.InteractionResult.PASS;
        }
        return switch (RhabdosMode.of(stack)) {
            case POUR -> tryPour(level, player, hand, pos, face);
            // In WISP mode without enough charge the result is PASS; the fallback use() then
            // returns CONSUME without acting.
            case WISP -> stored(stack) >= wispCost(stack)
                    ? placeWisp(level, player, stack, pos, face)
                    : net.minecraft.world.InteractionResult.PASS;
            // Covers BOLT and any other mode; the resulting PASS lets use() handle the click as an
            // air click.
            default -> net.minecraft.world.InteractionResult.PASS;
        };
    }

    /** Places a Numen Wisp on the clicked face if the spot is free, spending
     *  the wisp cost; either way the rod goes on a short cooldown. */
    private static net.minecraft.world.InteractionResult placeWisp(
            Level level, Player player, ItemStack stack, BlockPos pos, Direction face) {
        if (level instanceof ServerLevel serverLevel
                && player instanceof ServerPlayer serverPlayer) {
            // The wisp goes into the neighbouring block on the clicked face, not into the clicked
            // block.
            BlockPos placeAt = pos.relative(face);
            // The spot must be air and the player must be allowed to interact there; otherwise
            // nothing is spent.
            if (!serverLevel.getBlockState(placeAt).isAir()
                    || !serverLevel.mayInteract(serverPlayer, placeAt)) {
                serverPlayer.sendOverlayMessage(Component.translatable("message.melvinia.rhabdos.wisp_blocked"));
                // A 10-tick cooldown is applied even when placement is blocked, so failed clicks
                // are throttled just like successful ones.
                serverPlayer.getCooldowns().addCooldown(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()), 10);
                return net.minecraft.world.InteractionResult.CONSUME;
            }
            serverLevel.setBlockAndUpdate(placeAt, ModBlocks.NUMEN_WISP.defaultBlockState());
            setStored(stack, stored(stack) - wispCost(stack));
            // The state is read after placement, so the sound comes from the wisp's own sound
            // type. A volume of 1.0 and pitch of 1.0 play at 1.0 and 0.8.
            var soundType = serverLevel.getBlockState(placeAt).getSoundType();
            serverLevel.playSound(null, placeAt, soundType.getBreakSound(),
                    net.minecraft.sounds.SoundSource.BLOCKS,
                    (soundType.getVolume() + 1.0f) / 2.0f, soundType.getPitch() * 0.8f);
            serverPlayer.getCooldowns().addCooldown(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()), 10);
            return net.minecraft.world.InteractionResult.CONSUME;
        }
        // On the client nothing is placed and SUCCESS is returned.
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    /** Unconsecrated: start holding toward the sky to consecrate. Consecrated:
     *  a plain use starts channeling; a sneaking use acts by mode. */
    @Override
    public net.minecraft.world.InteractionResult use(
            Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!isConsecrated(stack)) {
            // Consecration needs open sky and the player looking up.
            if (com.melvinia.transport.ConsecrationManager.skyOpen(player)
                    && com.melvinia.transport.ConsecrationManager.lookingUp(player)) {
                player.startUsingItem(hand);
                return net.minecraft.world.InteractionResult.CONSUME;
            }
            if (player instanceof ServerPlayer sp) {
                // With the sky open, the failed check must have been looking up, so aim_sky is
                // shown; otherwise no_sky is shown.
                sp.sendOverlayMessage(Component.translatable(
                        com.melvinia.transport.ConsecrationManager.skyOpen(player)
                                ? "message.melvinia.rhabdos.aim_sky"
                                : "message.melvinia.rhabdos.no_sky"));
            }
            return net.minecraft.world.InteractionResult.FAIL;
        }
        if (player.isShiftKeyDown()) {
            RhabdosMode shiftMode = RhabdosMode.of(stack);
            if (shiftMode == RhabdosMode.BOLT) {
                if (level instanceof ServerLevel serverLevel
                        && player instanceof ServerPlayer sp) {
                    // An empty rod refuses to fire and still consumes the click.
                    if (stored(stack) <= 0) {
                        sp.sendOverlayMessage(Component.translatable(
                                "message.melvinia.rhabdos.empty"));
                        return net.minecraft.world.InteractionResult.CONSUME;
                    }
                    fireBolt(serverLevel, sp, hand, stack);
                    // Called after the bolt has already zeroed the charge.
                    com.melvinia.transport.RhabdosChannel.spendHold(serverLevel, sp, hand);
                }
                // The client also returns CONSUME, without firing.
                return net.minecraft.world.InteractionResult.CONSUME;
            }
            // Wisps are placed on blocks (useOn); in the air nothing happens.
            if (shiftMode == RhabdosMode.WISP) {
                return net.minecraft.world.InteractionResult.CONSUME;
            }
            // All remaining sneaking modes, POUR included, run the channel pour on an air click,
            // then spendHold.
            if (level instanceof ServerLevel serverLevel
                    && player instanceof ServerPlayer sp) {
                com.melvinia.transport.RhabdosChannel.pour(serverLevel, sp, stack);
                com.melvinia.transport.RhabdosChannel.spendHold(serverLevel, sp, hand);
            }
            return net.minecraft.world.InteractionResult.CONSUME;
        }
        // On the server, any channel state keyed to this player is cleared before a new hold
        // starts.
        if (!level.isClientSide()) {
            com.melvinia.transport.RhabdosChannel.clear(player.getUUID());
        }
        player.startUsingItem(hand);
        return net.minecraft.world.InteractionResult.CONSUME;
    }

    /** BOLT mode: fires a Numen bolt along the view direction, spending the
     *  whole stored charge; the bolt's power scales with the charge. */
    private static void fireBolt(
            ServerLevel level, ServerPlayer player, InteractionHand hand, ItemStack stack) {
        // Power is one tenth of the charge: a full plain rod gives 30 and a full empowered rod
        // gives 60.
        float power = (float) (stored(stack) / 10.0);
        com.melvinia.entity.NumenBoltEntity bolt =
                new com.melvinia.entity.NumenBoltEntity(
                        level, player, player.getViewVector(1.0f).normalize().scale(1.2),
                        power, new ItemStack(ModItems.PURE_ESSENCE));
        // The bolt spawns half a block ahead of the eyes along the look direction.
        bolt.setPos(player.getEyePosition().add(player.getViewVector(1.0f).scale(0.5)));
        level.addFreshEntity(bolt);
        // The charge is emptied only after power has been computed from it.
        setStored(stack, 0.0);
        player.swing(hand, stack.getInteractAnimation(), true);
        level.playSound(null, player.blockPosition(),
                net.minecraft.sounds.SoundEvents.EVOKER_CAST_SPELL,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.9f, 1.3f);
    }

    // While held: an unconsecrated rod advances its consecration, a
    // consecrated one ticks the channel.
    @Override
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remainingUseTicks) {
        // Both consecration and channelling run only on the server side.
        if (!(level instanceof ServerLevel serverLevel) || !(entity instanceof ServerPlayer player)) {
            return;
        }
        if (!isConsecrated(stack)) {
            com.melvinia.transport.ConsecrationManager.hold(
                    serverLevel, player, stack, player.getUsedItemHand());
            return;
        }
        com.melvinia.transport.RhabdosChannel.tick(serverLevel, player, stack);
    }

    @Override
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        if (!level.isClientSide()) {
            // Runs on every release, consecrated or not: the channel state is cleared, then
            // consecration and siphon are ended.
            com.melvinia.transport.RhabdosChannel.clear(entity.getUUID());
            if (level instanceof ServerLevel serverLevel && entity instanceof ServerPlayer sp) {
                com.melvinia.transport.ConsecrationManager.release(serverLevel, sp);
                com.melvinia.transport.RhabdosChannel.siphonOff(serverLevel, sp);
            }
        }
        return false;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // 72000 ticks is one hour at 20 ticks per second, so use effectively lasts until the
        // player lets go.
        return 72000;
    }

    @Override
    public net.minecraft.world.item.ItemUseAnimation getUseAnimation(ItemStack stack) {
        return net.minecraft.world.item.ItemUseAnimation.TRIDENT;
    }

    @Override
    public boolean isBarVisible(ItemStack stack) {
        // The bar is hidden whenever no Numen is stored.
        return stored(stack) > 0;
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        // The bar is 13 pixels wide at full: 150 of 300 gives 6.5, which rounds to 7, and 150 of
        // 600 gives 3.25, which rounds to 3.
        return Math.round(13.0f * (float) (stored(stack) / capacity(stack)));
    }

    @Override
    public int getBarColor(ItemStack stack) {
        return RevealColors.NUMEN;
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return super.isFoil(stack);
    }

    @Override
    public void appendHoverText(
            ItemStack stack,
            Item.TooltipContext context,
            TooltipDisplay tooltipDisplay,
            java.util.function.Consumer<Component> tooltipAdder,
            TooltipFlag flag) {
        // Lines are first gathered in a list and then forwarded in order to the consumer.
        var list = new ArrayList<Component>();
        tooltipLines(stack, context, tooltipDisplay, list, flag);
        list.forEach(tooltipAdder);
    }

    private void tooltipLines(
            ItemStack stack,
            Item.TooltipContext context,
            TooltipDisplay tooltipDisplay,
            List<Component> tooltipAdder,
            TooltipFlag flag) {
        // An unconsecrated rod shows only its state and two hints; no charge or mode is shown.
        if (!isConsecrated(stack)) {
            tooltipAdder.add(Component
                    .translatable("tooltip.melvinia.rhabdos.unconsecrated")
                    .withStyle(ChatFormatting.GRAY));
            tooltipAdder.add(Component
                    .translatable("tooltip.melvinia.rhabdos.hint")
                    .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
            tooltipAdder.add(Component
                    .translatable("tooltip.melvinia.rhabdos.hint2")
                    .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        } else {
            // The stored amount is rounded and the capacity truncated, so 299.6 on an empowered
            // rod shows 300/600.
            tooltipAdder.add(Component
                    .translatable("tooltip.melvinia.rhabdos.stored",
                            (int) Math.round(stored(stack)), (int) capacity(stack))
                    .withStyle(s -> s.withColor(RevealColors.NUMEN)));
            tooltipAdder.add(Component
                    .translatable("tooltip.melvinia.rhabdos.drain")
                    .withStyle(ChatFormatting.GRAY));
            // The mode label is a literal string coloured with the mode's own colour, inside the
            // translated line.
            RhabdosMode mode = RhabdosMode.of(stack);
            tooltipAdder.add(Component
                    .translatable("tooltip.melvinia.rhabdos.second",
                            Component.literal(mode.label)
                                    .withStyle(s -> s.withColor(mode.color))
                            ).withStyle(ChatFormatting.GRAY));
        }
        // The base Item lines are appended after the rod's own lines.
        super.appendHoverText(stack, context, tooltipDisplay, tooltipAdder::add, flag);
    }
}
