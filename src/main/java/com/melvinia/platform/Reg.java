package com.melvinia.platform;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Queues registry entries and registers them once the matching {@link RegisterEvent} fires.
 */
public final class Reg {
   /**
    * Stores the registry key, not the registry, because RegisterEvent is matched by key.
    */
   private record Entry(ResourceKey<? extends Registry<?>> registry, Identifier id, Object value) {}

   /**
    * Never cleared, so every queued entry is offered to every later RegisterEvent.
    */
   private static final List<Entry> QUEUE = new ArrayList<>();

   private Reg() {}

   /** Queues an entry for registration and returns it, so construction stays inline. */
   public static <V, T extends V> T register(Registry<V> registry, Identifier identifier, T value) {
      QUEUE.add(new Entry(registry.key(), identifier, value));

      // Filling Item.BY_BLOCK at queue time lets block-to-item lookups work before the registry
      // event fires.
      if (value instanceof BlockItem item) {
         // Record the block-to-item mapping right away.
         item.registerBlocks(Item.BY_BLOCK, item);
      }

      return value;
   }

   /** Queues an entry by resource key rather than a bare identifier. */
   public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
      return register(registry, key.identifier(), value);
   }

   /**
    * Queues an entry and hands back a holder for it, which resolves once the entry is registered.
    */
   public static <T> Holder<T> registerForHolder(Registry<T> registry, Identifier identifier, T value) {
      // The holder is built from key and id alone; it stays unbound until onRegister registers the
      // value.
      QUEUE.add(new Entry(registry.key(), identifier, value));
      return DeferredHolder.create(registry.key(), identifier);
   }

   /**
    * Runs the action once, on the first {@link RegisterEvent} the bus delivers at the given priority.
    */
   public static void atRegistryOpen(IEventBus bus, EventPriority priority, Runnable runnable) {
      // A one-element array gives the lambda a mutable flag, since captured locals must be
      // effectively final.
      boolean[] done = {false};

      // RegisterEvent fires once per registry, so without the flag the action would run that many
      // times.
      bus.addListener(priority, RegisterEvent.class, event -> {
         if (!done[0]) {
            done[0] = true;
            runnable.run();
         }
      });
   }

   /**
    * Called once per registry; entries for other registries are skipped and picked up by their own
    * event, in queue order.
    */
   static void onRegister(RegisterEvent event) {
      for (Entry entry : QUEUE) {
         if (entry.registry().equals(event.getRegistryKey())) {
            Object value = entry.value();
            event.register(entry.registry(), entry.id(), () -> value);
         }
      }
   }
}
