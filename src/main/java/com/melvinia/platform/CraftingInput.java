/*
 * Holds a crafting grid as width, height and a row-major item list, and counts its non-empty
 * stacks once at construction for isEmpty and ingredientCount. Every instance comes from the
 * factories: the container overload reads the container's dimensions and items, and the list
 * overload trims the grid to the bounding box of its non-empty stacks.
 */
package com.melvinia.platform;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;

/**
 * A read-only crafting grid, built from a {@link CraftingContainer} or from its
 * dimensions and items.
 */
public final class CraftingInput {

    private final int width;

    private final int height;

    private final List<ItemStack> items;

    private final int ingredientCount;

    /**
     * Private, so every instance goes through of, and width and height always match the list's
     * layout.
     */
    private CraftingInput(int width, int height, List<ItemStack> items) {
        this.width = width;
        this.height = height;
        this.items = items;
        int count = 0;
        for (ItemStack stack : items) {
            if (!stack.m_41619_()) {
                count++;
            }
        }
        this.ingredientCount = count;
    }

    public static CraftingInput of(CraftingContainer container) {
        return of(container.m_39347_(), container.m_39346_(), container.m_280657_());
    }

    /**
     * Trims the grid to the bounding box of its non-empty stacks.
     */
    public static CraftingInput of(int width, int height, List<ItemStack> items) {
        // A zero width or height gives an empty 0 by 0 grid without reading items.
        if (width == 0 || height == 0) {
            return new CraftingInput(0, 0, List.of());
        }

        // The bounds start inverted, so the first non-empty stack sets them; if there is none they
        // stay that way.
        int left = width - 1;
        int right = 0;
        int top = height - 1;
        int bottom = 0;
        for (int y = 0; y < height; y++) {
            boolean rowEmpty = true;
            for (int x = 0; x < width; x++) {
                if (!items.get(x + y * width).m_41619_()) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    rowEmpty = false;
                }
            }
            if (!rowEmpty) {
                top = Math.min(top, y);
                bottom = Math.max(bottom, y);
            }
        }

        int contentWidth = right - left + 1;
        int contentHeight = bottom - top + 1;
        // An all-empty 3 by 3 grid leaves right 0 and left 2, giving 0 - 2 + 1 = -1 and an empty
        // result. An empty 1 by 1 grid instead gets 1 by 1 bounds and is kept, with
        // ingredientCount 0.
        if (contentWidth <= 0 || contentHeight <= 0) {
            return new CraftingInput(0, 0, List.of());
        }
        // When there is nothing to trim, the given list itself is stored rather than copied.
        if (contentHeight == height && contentWidth == width) {
            return new CraftingInput(width, height, items);
        }

        // Copies the box row by row. In a 3 by 3 grid with stacks only at (1,1) and (2,2), the 2
        // by 2 result takes indices 4, 5, 7 and 8.
        List<ItemStack> trimmed = new ArrayList<>(contentWidth * contentHeight);
        for (int y = 0; y < contentHeight; y++) {
            for (int x = 0; x < contentWidth; x++) {
                trimmed.add(items.get((x + left) + (y + top) * width));
            }
        }
        return new CraftingInput(contentWidth, contentHeight, trimmed);
    }

    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    /**
     * Row-major index x + y * width; the only bounds check is the list's own.
     */
    public ItemStack getItem(int x, int y) {
        return items.get(x + y * width);
    }

    public int size() {
        return items.size();
    }

    public boolean isEmpty() {
        return ingredientCount == 0;
    }

    public List<ItemStack> items() {
        return items;
    }

    public int ingredientCount() {
        return ingredientCount;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }
}
