/*
 * Hooks server-side game events: it scales block-breaking speed by a custom dig-speed attribute,
 * registers an operator-only /melvinia command tree, and logs how many classes and tag mappings
 * were loaded once the server has started. The handlers share no state and are static, so the
 * event bus calls each one on its own.
 */
package com.melvinia.event;

import com.melvinia.MelviNia;
import com.melvinia.attribute.ModAttributes;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/**
 * Server-side event handlers for Infused Power.
 */
@EventBusSubscriber(modid = "melvinia")
public final class ModServerEvents {

    private ModServerEvents() {}

    /**
     * Applies the dig speed attribute to block breaking speed.
     */
    @SubscribeEvent
    public static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        var player = event.getEntity();
        double digSpeed = player.getAttributeValue(ModAttributes.DIG_SPEED);
        // Values within 1e-6 of zero count as no bonus, and the speed is left as it is.
        if (Math.abs(digSpeed) > 1e-6) {
            // The attribute is read as a fraction added to 1, with a floor of 0.1 so a strong
            // penalty never stops or reverses digging; for example 0.5 gives 1.5×, while -2 gives
            // -1 and is clamped to 0.1×.
            float multiplier = Math.max(0.1f, 1.0f + (float) digSpeed);
            event.setNewSpeed(event.getNewSpeed() * multiplier);
        }
    }

    /**
     * {@code /melvinia discoverall} — grant every sigil to the caller.
     * {@code /melvinia fracture} — force a fracture at the nearest fracture_site.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The requires check on the root literal gates both subcommands, so each needs gamemaster
        // permission.
        event.getDispatcher().register(
                net.minecraft.commands.Commands.literal("melvinia")
                        .requires(net.minecraft.commands.Commands.hasPermission(
                                net.minecraft.commands.Commands.LEVEL_GAMEMASTERS))
                        .then(net.minecraft.commands.Commands.literal("discoverall")
                                .executes(ctx -> {
                                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                                    // The sigil patterns must be loaded before orderedIds is read,
                                    // or the loop could see an empty list.
                                    com.melvinia.sigil.SigilPatternManager.INSTANCE.ensureLoaded();
                                    for (String id : com.melvinia.sigil.SigilPatternManager.INSTANCE.orderedIds()) {
                                        com.melvinia.sigil.PlayerDiscoveredSigils.add(player, id);
                                    }
                                    // One sync packet goes out after every add, so the client
                                    // receives the complete discovered set in a single update.
                                    net.neoforged.neoforge.network.PacketDistributor
                                            .sendToPlayer(player, com.melvinia.network.SigilDiscoverySyncPayload
                                                    .forPlayer(player));
                                    // The count is of all known sigil ids, including any the
                                    // player had already discovered.
                                    int total = com.melvinia.sigil.SigilPatternManager.INSTANCE.orderedIds().size();
                                    ctx.getSource().sendSuccess(
                                            () -> net.minecraft.network.chat.Component.literal(
                                                    "Discovered all " + total + " sigils."),
                                            false);
                                    return total;
                                }))
                        .then(net.minecraft.commands.Commands.literal("fracture")
                                .executes(ctx -> {
                                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                                    boolean ok = com.melvinia.fracture.FractureManager.forceSpawn(
                                            player.level(), player);
                                    ctx.getSource().sendSuccess(
                                            () -> net.minecraft.network.chat.Component.literal(ok
                                                    ? "Fracture torn open on the nearest fracture_site."
                                                    : "No fracture_site structure found within range."),
                                            false);
                                    // The command returns 1 on success and 0 when no fracture site
                                    // was in range.
                                    return ok ? 1 : 0;
                                }))
        );
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        MelviNia.LOGGER.info("Infused Power loaded {} classes and {} tag mappings",
                com.melvinia.data.ClassManager.INSTANCE.getAllClasses().size(),
                com.melvinia.data.ClassMappingManager.INSTANCE.getAllMappings().size());
    }
}
