package com.melvinia.platform;

import java.util.Map;

/**
 * Draws named GUI sprites by their 1.21 names from regions of the 1.20.1 texture sheets: the
 * book's page arrows and the furnace burn flame.
 */
public final class GuiSprites {
	private GuiSprites() {
	}

	private static final net.minecraft.resources.ResourceLocation BOOK =
			new net.minecraft.resources.ResourceLocation("textures/gui/book.png");
	private static final net.minecraft.resources.ResourceLocation FURNACE =
			new net.minecraft.resources.ResourceLocation("textures/gui/container/furnace.png");

	/** A region (u, v, width, height) of one of the sheets above. */
	private record Region(net.minecraft.resources.ResourceLocation texture, int u, int v, int w, int h) {
	}

	/**
	 * Map.of fails at class initialisation on a duplicate key and rejects later changes.
	 * Highlighted arrows sit 23 px right of the plain ones, and the backward row starts at v 205 =
	 * 192 + 13.
	 */
	private static final Map<net.minecraft.resources.ResourceLocation, Region> REGIONS = Map.of(
			new net.minecraft.resources.ResourceLocation("widget/page_forward"), new Region(BOOK, 0, 192, 23, 13),
			new net.minecraft.resources.ResourceLocation("widget/page_forward_highlighted"), new Region(BOOK, 23, 192, 23, 13),
			new net.minecraft.resources.ResourceLocation("widget/page_backward"), new Region(BOOK, 0, 205, 23, 13),
			new net.minecraft.resources.ResourceLocation("widget/page_backward_highlighted"), new Region(BOOK, 23, 205, 23, 13),
			new net.minecraft.resources.ResourceLocation("container/furnace/burn_progress"), new Region(FURNACE, 176, 14, 24, 16));

	private static Region region(net.minecraft.resources.ResourceLocation sprite) {
		Region region = REGIONS.get(sprite);
		// An unknown sprite name throws rather than drawing nothing.
		if (region == null) throw new IllegalArgumentException("No 1.20.1 region for the GUI sprite " + sprite);
		return region;
	}

	/** Draws a whole named sprite at the given size — the 1.21 {@code blitSprite} shape. */
	public static void blitSprite(net.minecraft.client.gui.GuiGraphics graphics,
			net.minecraft.resources.ResourceLocation sprite, int x, int y, int width, int height) {
		Region region = region(sprite);
		// Both sheets are treated as 256×256. The region is stretched to width×height; for
		// example, burn_progress drawn at 24×16 is 1:1.
		graphics.m_280411_(region.texture(), x, y, width, height, region.u(), region.v(), region.w(), region.h(), 256, 256);
	}

	/** Draws part of a named sprite, offset by (u, v) within it. */
	public static void blitSprite(net.minecraft.client.gui.GuiGraphics graphics,
			net.minecraft.resources.ResourceLocation sprite, int sheetW, int sheetH,
			int u, int v, int x, int y, int width, int height) {
		Region region = region(sprite);
		// u and v offset into the region without scaling. For example, burn_progress with v = 8
		// reads from v 22 of the furnace sheet.
		graphics.m_280163_(region.texture(), x, y, region.u() + u, region.v() + v, width, height, 256, 256);
	}
}
