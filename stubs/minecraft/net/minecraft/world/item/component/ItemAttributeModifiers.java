// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import org.jspecify.annotations.Nullable;

/** Attribute modifiers an item gives while worn or held in a slot group. */
public record ItemAttributeModifiers(List<Entry> modifiers) {
    public static final ItemAttributeModifiers EMPTY = new ItemAttributeModifiers(List.of());
    // [{"type": attribute id, "id", "amount", "operation", "slot"}]; the display is not saved.
    private static final Codec<Entry> ENTRY_CODEC = RecordCodecBuilder.create(i -> i.group(
            BuiltInRegistries.ATTRIBUTE.holderByNameCodec().fieldOf("type").forGetter(Entry::attribute),
            Identifier.CODEC.fieldOf("id").forGetter(e -> e.modifier().id()),
            Codec.DOUBLE.fieldOf("amount").forGetter(e -> e.modifier().amount()),
            AttributeModifier.Operation.CODEC.fieldOf("operation").forGetter(e -> e.modifier().operation()),
            Codec.STRING.xmap(s -> EquipmentSlotGroup.valueOf(s.toUpperCase(Locale.ROOT)), g -> g.name().toLowerCase(Locale.ROOT))
                    .optionalFieldOf("slot", EquipmentSlotGroup.ANY).forGetter(Entry::slot)
    ).apply(i, (attr, id, amount, op, slot) -> new Entry(attr, new AttributeModifier(id, amount, op), slot)));
    public static final Codec<ItemAttributeModifiers> CODEC = ENTRY_CODEC.listOf().xmap(ItemAttributeModifiers::new, ItemAttributeModifiers::modifiers);
    /**
     * The network form is built from CODEC, so entries lose their display on the wire as well,
     * while Minecraft's stream codec sends each entry's display.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemAttributeModifiers> STREAM_CODEC = ByteBufCodecs.fromCodecWithRegistries(CODEC);

    public static Builder builder() {
        return new Builder();
    }

    public ItemAttributeModifiers withModifierAdded(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
        List<Entry> list = new ArrayList<>();
        for (Entry e : modifiers) if (!e.matches(attribute, modifier.id())) list.add(e);
        list.add(new Entry(attribute, modifier, slot));
        return new ItemAttributeModifiers(List.copyOf(list));
    }

    public void forEach(EquipmentSlot slot, BiConsumer<Holder<Attribute>, AttributeModifier> action) {
        for (Entry e : modifiers) if (e.slot.test(slot)) action.accept(e.attribute, e.modifier);
    }

    /** One header line per slot group, then each entry's own display line. */
    public void addToTooltip(Consumer<Component> lines, @Nullable Player player) {
        for (EquipmentSlotGroup group : EquipmentSlotGroup.values()) {
            boolean header = false;
            for (Entry e : modifiers) {
                if (e.slot != group || e.display instanceof Display.Hidden) continue;
                if (!header) {
                    lines.accept(Component.empty());
                    lines.accept(Component.translatable("item.modifiers." + group.name().toLowerCase(Locale.ROOT)).withStyle(ChatFormatting.GRAY));
                    header = true;
                }
                e.display.apply(lines, player, e.attribute, e.modifier);
            }
        }
    }

    public record Entry(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot, Display display) {
        public Entry(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
            this(attribute, modifier, slot, Display.Default.INSTANCE);
        }

        public boolean matches(Holder<Attribute> attribute, net.minecraft.resources.Identifier id) {
            return attribute.equals(this.attribute) && modifier.is(id);
        }
    }

    public static class Builder {
        private final List<Entry> entries = new ArrayList<>();

        public Builder add(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
            entries.add(new Entry(attribute, modifier, slot));
            return this;
        }

        public ItemAttributeModifiers build() {
            return new ItemAttributeModifiers(List.copyOf(entries));
        }
    }

    /** How one modifier shows in a tooltip. */
    public interface Display {
        void apply(Consumer<Component> lines, @Nullable Player player, Holder<Attribute> attribute, AttributeModifier modifier);

        /** "+N Name" in blue, or "-N Name" in red (the client tooltip mixin hooks apply). */
        class Default implements Display {
            public static final Default INSTANCE = new Default();

            @Override
            public void apply(Consumer<Component> lines, @Nullable Player player, Holder<Attribute> attribute, AttributeModifier modifier) {
                // The stub prints the raw amount for every operation and skips any player lookup.
                // Minecraft shows multiply operations as percentages, omits zero amounts, and adds
                // the player's base value to base attack damage and speed, which it shows in dark
                // green. It also takes the colour from the attribute rather than a fixed blue or
                // red.
                double amount = modifier.amount();
                String number = amount == Math.rint(amount) ? String.valueOf((long) amount) : String.valueOf(amount);
                String text = (amount >= 0 ? " +" : " ") + number + " ";
                lines.accept(Component.literal(text).append(Component.translatable(attribute.value().getDescriptionId()))
                        .withStyle(amount >= 0 ? ChatFormatting.BLUE : ChatFormatting.RED));
            }
        }

        record Hidden() implements Display {
            @Override
            public void apply(Consumer<Component> lines, @Nullable Player player, Holder<Attribute> attribute, AttributeModifier modifier) {
            }
        }

        record OverrideText(Component component) implements Display {
            @Override
            public void apply(Consumer<Component> lines, @Nullable Player player, Holder<Attribute> attribute, AttributeModifier modifier) {
                lines.accept(component);
            }
        }
    }
}
