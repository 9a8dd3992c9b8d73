/*
 * Implements a loot function that copies components from the block entity in the loot context onto
 * the dropped stack. The Serializer reads a "source" that must be "block_entity" and an "include"
 * array of ids, and writes both back in the same shape. When the function runs, a block entity
 * that implements ImplicitComponents.Holder receives a Builder over the stack and the include set.
 * Only ids in that set reach the stack. The stack is changed in place and returned.
 */
package com.melvinia.platform.component;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.melvinia.platform.Reg;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemConditionalFunction;
import net.minecraft.world.level.storage.loot.functions.LootItemFunctionType;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/**
 * copy_components loot function with a block_entity source: lets the block entity write the whitelisted components
 * (the include list) onto the dropped item.
 */
public final class CopyComponentsFunction extends LootItemConditionalFunction {
  /**
   * Registration runs when the class is initialised; calling the empty register() forces that
   * initialisation.
   */
  public static final LootItemFunctionType TYPE = Reg.register(
      BuiltInRegistries.f_256753_,
      new ResourceLocation("melvinia", "copy_components"),
      new LootItemFunctionType(new Serializer())
  );

  private final Set<ResourceLocation> include;

  private CopyComponentsFunction(LootItemCondition[] conditions, Set<ResourceLocation> include) {
    super(conditions);
    this.include = include;
  }

  public static void register() {}

  @Override
  public LootItemFunctionType m_7162_() {
    return TYPE;
  }

  @Override
  public Set<LootContextParam<?>> m_6231_() {
    // Declaring the block entity parameter as required lets loot-table validation report tables
    // that use this function where no block entity is available.
    return Set.of(LootContextParams.f_81462_);
  }

  @Override
  protected ItemStack m_7372_(ItemStack stack, LootContext context) {
    // Block entities that are not a Holder leave the stack untouched. A Holder may set anything,
    // but the Builder drops every component whose id is not in include.
    if ((BlockEntity) context.m_78953_(LootContextParams.f_81462_) instanceof ImplicitComponents.Holder holder) {
      holder.collectImplicitComponents(new ImplicitComponents.Builder(stack, include));
    }
    return stack;
  }

  public static final class Serializer extends LootItemConditionalFunction.Serializer<CopyComponentsFunction> {
    @Override
    public void m_6170_(JsonObject json, CopyComponentsFunction function, JsonSerializationContext context) {
      super.m_6170_(json, function, context);
      json.addProperty("source", "block_entity");
      JsonArray include = new JsonArray();
      for (ResourceLocation id : function.include) {
        include.add(id.toString());
      }
      json.add("include", include);
    }

    @Override
    public CopyComponentsFunction m_6821_(JsonObject json, JsonDeserializationContext context, LootItemCondition[] conditions) {
      String source = GsonHelper.m_13906_(json, "source");
      // Any other source, such as an entity or a context value, is rejected while the table loads.
      if (!source.equals("block_entity")) {
        throw new JsonParseException("copy_components copies from block_entity only, not " + source);
      }
      // A LinkedHashSet keeps the JSON order and drops repeats. For example,
      // ["melvinia:charge","melvinia:charge","minecraft:custom_data"] becomes two ids and is
      // written back as those two, in that order.
      Set<ResourceLocation> include = new LinkedHashSet<>();
      for (JsonElement raw : GsonHelper.m_13933_(json, "include")) {
        // Each element must be a JSON string. An id without a namespace, such as "custom_data",
        // resolves to minecraft:custom_data.
        include.add(new ResourceLocation(GsonHelper.m_13805_(raw, "include")));
      }
      return new CopyComponentsFunction(conditions, include);
    }
  }
}
