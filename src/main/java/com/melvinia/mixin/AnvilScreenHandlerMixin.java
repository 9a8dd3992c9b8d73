package com.melvinia.mixin;

import com.melvinia.component.ModComponents;
import com.melvinia.item.ModItems;
import com.melvinia.sigil.SigilSocket;
import com.melvinia.util.AdvancementHelper;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringUtil;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.ItemEnchantments;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Anvil changes:
 * <ol>
 *     <li>Strips the item's class name prefix/suffix from the typed rename.</li>
 *     <li>Socket set: applies a {@link ModItems#SIGIL} in slot 1 onto a socket
 *     of the item in slot 0; rename rides along.</li>
 *     <li>Removes the "too expensive" level cap.</li>
 *     <li>Keeps over-max enchantment levels from enchanted books.</li>
 * </ol>
 */
@Mixin(AnvilMenu.class)
public class AnvilScreenHandlerMixin {
	/**
	 * cost is the synced level cost shown in the anvil.
	 */
	@Shadow @Final private DataSlot cost;
	@Shadow private int repairItemCountCost;
	@Shadow private String itemName;

	/**
	 * This runs before vanilla stores the name. For example, prefix "Ember" and typed "Ember
	 * Blade" become "Blade". At most one leading prefix and one trailing suffix are removed, each
	 * with its separating space.
	 */
	@ModifyVariable(method = "setItemName", at = @At("HEAD"), argsOnly = true)
	private String melvinia$stripClassWords(String rawName) {
		// A null name passes through unchanged.
		if (rawName == null) return null;
		AbstractContainerMenu self = (AbstractContainerMenu) (Object) this;
		ItemStack left = self.getSlot(0).getItem();
		var classData = left.isEmpty() ? null : left.get(ModComponents.CLASS_DATA);
		// Items without class data keep the name as typed.
		if (classData == null) return rawName;

		String stripped = rawName;
		if (classData.hasNamePrefix()) {
			String prefixWithSpace = classData.namePrefix() + " ";
			if (stripped.startsWith(prefixWithSpace)) {
				stripped = stripped.substring(prefixWithSpace.length());
			}
		}
		if (classData.hasNameSuffix()) {
			String suffixWithSpace = " " + classData.nameSuffix();
			if (stripped.endsWith(suffixWithSpace)) {
				stripped = stripped.substring(0, stripped.length() - suffixWithSpace.length());
			}
		}
		return stripped;
	}

	/**
	 * Sigil application: when slot 1 holds a sigil with data, the socket index is
	 * resolved by {@link SigilSocket#fedIndex}; the result carries the socket with
	 * the sigil's capped potency and charge. With no valid socket the output is
	 * cleared. Otherwise the vanilla anvil logic runs.
	 */
	@SuppressWarnings("ConstantConditions")
	@Inject(method = "createResult", at = @At("HEAD"), cancellable = true)
	private void melvinia$setSigil(CallbackInfo ci) {
		AbstractContainerMenu self = (AbstractContainerMenu) (Object) this;
		ItemStack target = self.getSlot(0).getItem();
		ItemStack donor = self.getSlot(1).getItem();

		// Only a sigil carrying data in slot 1 takes over; anything else falls through to vanilla
		// createResult.
		if (target.isEmpty() || !donor.is(ModItems.SIGIL)) return;
		ModComponents.SigilData donorData = donor.get(ModComponents.SIGIL_DATA);
		if (donorData == null) return;

		// The cancel comes before the socket check, so vanilla never builds a result from a sigil
		// input, even when no socket fits.
		ci.cancel();

		int slot = SigilSocket.fedIndex(target, donorData.attributeId());
		if (slot < 0) {
			// no valid socket; clear output slot so the player sees no result
			self.getSlot(2).setByPlayer(ItemStack.EMPTY);
			// Cost and item count are zeroed too, so nothing from a previous input lingers.
			cost.set(0);
			repairItemCountCost = 0;
			self.broadcastChanges();
			return;
		}

		ItemStack result = target.copy();
		// Both charge arguments start from the same chargeFor value.
		result.set(ModComponents.SIGIL_SOCKET, new ModComponents.SocketData(
			slot, donorData.attributeId(),
			SigilSocket.capped(donorData.potency()),
			SigilSocket.chargeFor(donorData.potency()),
			SigilSocket.chargeFor(donorData.potency())));

		int xpCost = SigilSocket.levelCost(donorData.potency());
		// if the player typed a name we apply it too
		if (itemName != null && !StringUtil.isBlank(itemName)
			&& !itemName.equals(target.getHoverName().getString())) {
			result.set(DataComponents.CUSTOM_NAME, Component.literal(itemName));
			xpCost += 1;
		}

		self.getSlot(2).setByPlayer(result);
		cost.set(xpCost);
		// Exactly one sigil is used from slot 1 when the result is taken.
		repairItemCountCost = 1;
		self.broadcastChanges();
	}

	@Inject(method = "onTake", at = @At("HEAD"))
	private void melvinia$sigilSet(Player player, ItemStack stack, CallbackInfo ci) {
		// The advancement is granted on the server side only.
		if (!(player instanceof ServerPlayer serverPlayer)) return;
		// This is checked at HEAD, before vanilla takes the inputs out of the slots, so the sigil
		// is still in slot 1.
		ItemStack right = ((AbstractContainerMenu) (Object) this).getSlot(1).getItem();
		if (right.is(ModItems.SIGIL) && right.get(ModComponents.SIGIL_DATA) != null) {
			AdvancementHelper.grant(serverPlayer, "book/sigil_set", "set");
		}
	}

	/**
	 * Remove the hardcoded 40 level cap. Vanilla short-circuits the output slot
	 * to empty when {@code cost >= 40}; bypassing it lets the result render.
	 */
	@ModifyConstant(method = "createResultInternal", constant = @Constant(intValue = 40))
	private int melvinia$removeTooExpensiveCap(int vanillaCap) {
		// Every constant 40 in createResultInternal is replaced. Since no cost reaches MAX_VALUE,
		// the result is never blanked for being too expensive.
		return Integer.MAX_VALUE;
	}

	/**
	 * Applies enchantments from an enchanted book whose level exceeds the
	 * enchantment's max level (e.g. Sharpness VI on a sword) to the output item.
	 */
	@Inject(method = "createResultInternal", at = @At("TAIL"))
	private void melvinia$allowOverMaxEnchantments(CallbackInfo ci) {
		AbstractContainerMenu self = (AbstractContainerMenu) (Object) this;
		ItemStack right = self.getSlot(1).getItem();
		ItemStack output = self.getSlot(2).getItem();
		if (right.isEmpty() || output.isEmpty()) return;
		// A book must be in slot 1 and the output must not itself be a book, so book-on-book
		// merges keep vanilla levels.
		if (!right.is(Items.ENCHANTED_BOOK) || output.is(Items.ENCHANTED_BOOK)) return;

		var bookEnchantments = right.getOrDefault(
			DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY
		);
		if (bookEnchantments.isEmpty()) return;

		var outputEnchantments = output.getOrDefault(
			DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY
		);
		var leftEnchantments = self.getSlot(0).getItem().getOrDefault(
			DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY
		);
		boolean dirty = false;
		ItemEnchantments.Mutable builder = new ItemEnchantments.Mutable(outputEnchantments);
		// Only book levels above the enchantment's max are written, and only for enchantments
		// vanilla already applied to the output. The input item's own higher level is kept; levels
		// at or under max stay as vanilla computed them.
		for (var entry: bookEnchantments.keySet()) {
			int level = bookEnchantments.getLevel(entry);
			if (level > entry.value().getMaxLevel() && outputEnchantments.getLevel(entry) > 0) {
				builder.set(entry, Math.max(level, leftEnchantments.getLevel(entry)));
				dirty = true;
			}
		}

		// The component is rewritten only if at least one level was set.
		if (dirty) {
			output.set(DataComponents.ENCHANTMENTS, builder.toImmutable());
		}
	}
}
