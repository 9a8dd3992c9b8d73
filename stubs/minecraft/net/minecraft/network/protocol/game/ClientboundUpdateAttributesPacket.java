// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

// An entity's changed attributes: each one's base value and every modifier it holds, as they stand now.
public record ClientboundUpdateAttributesPacket(int entityId, List<AttributeSnapshot> values) implements Packet<ClientGamePacketListener> {
    public ClientboundUpdateAttributesPacket(int entityId, Collection<AttributeInstance> instances) {
        this(entityId, snapshots(instances));
    }

    private static List<AttributeSnapshot> snapshots(Collection<AttributeInstance> instances) {
        List<AttributeSnapshot> out = new ArrayList<>();
        for (AttributeInstance i : instances) out.add(new AttributeSnapshot(i.getAttribute(), i.getBaseValue(), i.getModifiers()));
        return out;
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleUpdateAttributes(this);
    }

    public record AttributeSnapshot(Holder<Attribute> attribute, double base, Collection<AttributeModifier> modifiers) {
    }
}
