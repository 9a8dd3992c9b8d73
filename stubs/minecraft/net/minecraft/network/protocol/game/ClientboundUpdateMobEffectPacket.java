// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

// An effect an entity gained or whose instance changed, as it stands now.
public record ClientboundUpdateMobEffectPacket(int entityId, Holder<MobEffect> effect, int effectAmplifier, int effectDurationTicks,
        boolean ambient, boolean visible, boolean showIcon) implements Packet<ClientGamePacketListener> {
    public ClientboundUpdateMobEffectPacket(int entityId, MobEffectInstance effect) {
        this(entityId, effect.getEffect(), effect.getAmplifier(), effect.getDuration(), effect.isAmbient(), effect.isVisible(), effect.showIcon());
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleUpdateMobEffect(this);
    }
}
