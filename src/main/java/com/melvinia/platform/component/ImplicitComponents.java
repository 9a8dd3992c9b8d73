package com.melvinia.platform.component;

import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Lets a block entity write its components onto an item stack (Builder, filtered by an include list) and read them back
 * from one (Input).
 */
public final class ImplicitComponents {
  /**
   * include must list this id for setCustomData to write anything.
   */
  public static final ResourceLocation CUSTOM_DATA = new ResourceLocation("minecraft", "custom_data");

  public interface Holder {
    void collectImplicitComponents(Builder builder);
    void applyImplicitComponents(Input input);
  }

  public static final class Builder {
    private final ItemStack stack;
    private final Set<ResourceLocation> include;

    public Builder(ItemStack stack, Set<ResourceLocation> include) {
      this.stack = stack;
      this.include = include;
    }

    /**
     * Components whose id is not in include are silently dropped.
     */
    public <T> void set(DataComponentType<T> type, T value) {
      if (include.contains(type.id())) Components.set(stack, type, value);
    }

    // custom data is merged straight into the stack's root tag
    public void setCustomData(CompoundTag tag) {
      if (include.contains(CUSTOM_DATA)) stack.m_41784_().m_128391_(tag);
    }
  }

  public static final class Input {
    private final ItemStack stack;

    public Input(ItemStack stack) {
      this.stack = stack;
    }

    public <T> @Nullable T get(DataComponentType<T> type) {
      return Components.get(stack, type);
    }

    /**
     * Returns the whole tag, including the entries Components writes, or null when the stack has
     * no tag.
     */
    public @Nullable CompoundTag customData() {
      return stack.m_41783_();
    }
  }

  private ImplicitComponents() {}
}
