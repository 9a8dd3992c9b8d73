// Stand-in for Curios: an entity's curios inventory, and what wearing a stack does to the entity's attributes.
package top.theillusivec4.curios.common;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import top.theillusivec4.curios.api.CuriosSlotTypes;
import top.theillusivec4.curios.api.event.CurioAttributeModifierEvent;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public final class CuriosInventory implements ICuriosItemHandler {
    private static final Map<LivingEntity, CuriosInventory> BY_ENTITY = Collections.synchronizedMap(new WeakHashMap<>());
    private final LivingEntity entity;
    private final Map<String, ICurioStacksHandler> curios = new LinkedHashMap<>();

    private CuriosInventory(LivingEntity entity) {
        this.entity = entity;
    }

    public static CuriosInventory of(LivingEntity entity) {
        return BY_ENTITY.computeIfAbsent(entity, CuriosInventory::new);
    }

    /** One handler of one place per slot; a slot that later data adds gets its handler when next asked. */
    @Override
    public Map<String, ICurioStacksHandler> getCurios() {
        for (String slot : CuriosSlotTypes.getSlotNames()) curios.computeIfAbsent(slot, Stacks::new);
        return curios;
    }

    /** The stacks of one slot: putting a stack in takes the old stack's modifiers off the wearer and puts the new one's on. */
    private final class Stacks implements ICurioStacksHandler, IDynamicStackHandler {
        private final String slot;
        private final List<ItemStack> stacks = new ArrayList<>(List.of(ItemStack.EMPTY));

        Stacks(String slot) {
            this.slot = slot;
        }

        @Override
        public IDynamicStackHandler getStacks() {
            return this;
        }

        @Override
        public int getSlots() {
            return stacks.size();
        }

        @Override
        public ItemStack getStackInSlot(int index) {
            return stacks.get(index);
        }

        @Override
        public void setStackInSlot(int index, ItemStack stack) {
            ItemStack old = stacks.set(index, stack);
            modifiers(old, index).forEach((attribute, modifier) -> {
                AttributeInstance instance = entity.getAttribute(attribute);
                if (instance != null) instance.removeModifier(modifier.id());
            });
            modifiers(stack, index).forEach((attribute, modifier) -> {
                AttributeInstance instance = entity.getAttribute(attribute);
                if (instance != null) instance.addTransientModifier(modifier);
            });
        }

        /** The modifiers the event's listeners give the stack, each id ending in /<slot>/<index> so slots never share one. */
        private Multimap<Holder<Attribute>, AttributeModifier> modifiers(ItemStack stack, int index) {
            Multimap<Holder<Attribute>, AttributeModifier> out = LinkedHashMultimap.create();
            if (stack.isEmpty()) return out;
            NeoForge.EVENT_BUS.post(new CurioAttributeModifierEvent(stack)).getModifiers().forEach((attribute, modifier) -> out.put(attribute,
                    new AttributeModifier(modifier.id().withSuffix("/" + slot + "/" + index), modifier.amount(), modifier.operation())));
            return out;
        }
    }
}
