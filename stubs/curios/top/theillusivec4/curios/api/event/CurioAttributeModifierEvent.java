// Stand-in for the Curios API: only what MelviNia calls.
package top.theillusivec4.curios.api.event;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

public class CurioAttributeModifierEvent extends Event {
    private final ItemStack stack;
    /**
     * The map starts empty in this stub, while Curios builds the event with a starting set of
     * modifiers that listeners then change.
     */
    private final Multimap<Holder<Attribute>, AttributeModifier> modifiers = LinkedHashMultimap.create();

    public CurioAttributeModifierEvent(ItemStack stack) {
        this.stack = stack;
    }

    public ItemStack getItemStack() {
        return stack;
    }

    public void addModifier(Holder<Attribute> attribute, AttributeModifier modifier) {
        modifiers.put(attribute, modifier);
    }

    public Multimap<Holder<Attribute>, AttributeModifier> getModifiers() {
        return modifiers;
    }
}
