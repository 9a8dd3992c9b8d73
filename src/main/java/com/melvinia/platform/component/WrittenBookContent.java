/*
 * Holds a written book's title, author, generation, pages and resolved flag. getPages chooses each
 * page's filtered or raw text. writeTo stores the fields in the stack's tag under fixed keys,
 * creating the tag if needed and overwriting those keys while other entries stay.
 */
package com.melvinia.platform.component;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Contents of a written book. writeTo stores the raw title and pages in the stack's NBT, pages as JSON text.
 */
public record WrittenBookContent(Filterable<String> title, String author, int generation, List<Filterable<Component>> pages, boolean resolved) {
  public List<Component> getPages(boolean filtered) {
    // When filtered is true, a page with no filtered version falls back to its raw text.
    List<Component> rendered = new ArrayList<>(pages.size());
    for (Filterable<Component> page : pages) {
      rendered.add(page.get(filtered));
    }
    return rendered;
  }

  public void writeTo(ItemStack stack) {
    CompoundTag tag = stack.m_41784_();
    tag.m_128359_("title", title.raw());
    tag.m_128359_("author", author);
    tag.m_128405_("generation", generation);
    ListTag jsonPages = new ListTag();
    for (Filterable<Component> page : pages) {
      // Filtered page versions are not written, so they are lost on a round trip through the tag.
      jsonPages.add(StringTag.m_129297_(Component.Serializer.m_130703_(page.raw())));
    }
    tag.m_128365_("pages", jsonPages);
    tag.m_128379_("resolved", resolved);
  }
}
