package com.melvinia.client;

import com.melvinia.numen.Numen;
import com.melvinia.platform.fabric.client.item.v1.ItemTooltipCallback;
import com.melvinia.reveal.RevealColors;

import java.util.Locale;
import java.util.OptionalDouble;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;

/**
 * Adds a Numen line to the tooltip of every stack that has a Numen value
 * (via the {@link #register()} callback). If the player has
 * {@linkplain ClientDiscoveryState discovered} the item, they see the exact value;
 * otherwise, they see a garbled string derived from the item id.
 */
public final class NumenTooltip {
	private NumenTooltip() {}

	public static void register() {
		ItemTooltipCallback.EVENT.register((stack, context, flag, lines) -> {
			if (stack == null || stack.isEmpty()) return;
			// With no world loaded there is no discovery state, so no line is added.
			if (Minecraft.getInstance().level == null) return;
			final OptionalDouble od;
			// A failed lookup drops the Numen line and leaves the rest of the tooltip intact.
			try {
				od = Numen.ofStack(stack);
			} catch (Exception ignored) {
				return;
			}
			if (od.isEmpty()) return;
			if (!ClientDiscoveryState.knowsItem(stack.getItem())) {
				// The letters come only from the item id's hash, using h, h >> 5 and h >> 10 each
				// mod 26. Each item always shows the same three letters, and they never depend on
				// the value.
				int h = BuiltInRegistries.ITEM.getKey(stack.getItem()).hashCode();
				lines.add(Component.literal("Numen ").withStyle(ChatFormatting.DARK_GRAY)
						.append(Component.literal("?").withStyle(s -> s.withColor(0x3D0124)))
						.append(Component.literal(" " + pick(h) + pick(h >> 5) + pick(h >> 10))
								.setStyle(Style.EMPTY
										.withFont(new FontDescription.Resource(Identifier.withDefaultNamespace("alt")))
										.withColor(ChatFormatting.DARK_GRAY))));
				return;
			}
			lines.add(Component.literal("Numen ").withStyle(ChatFormatting.DARK_GRAY)
					.append(Component.literal(format(od.getAsDouble()))
							.withStyle(s -> s.withColor(RevealColors.NUMEN))));
		});
	}

	/** Map one hash block to a letter {@code a}-{@code z}. */
	private static char pick(int block) {
		// floorMod keeps negative hashes in 0-25.
		return (char) ('a' + Math.floorMod(block, 26));
	}

	private static String format(double val) {
		// Whole numbers and values of 100 and up print as integers, e.g. 150.7 gives "151". Other
		// values print two decimals, e.g. 2.5 gives "2.50".
		return (val >= 100 || val == Math.floor(val))
				? String.valueOf(Math.round(val))
				: String.format(Locale.ROOT, "%.2f", val);
	}
}
