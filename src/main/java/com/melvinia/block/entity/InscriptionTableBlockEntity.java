package com.melvinia.block.entity;

import com.melvinia.component.ModComponents;
import com.melvinia.data.InkPotencyManager;
import com.melvinia.item.GlyphItem;
import com.melvinia.item.ModItems;
import com.melvinia.network.SigilDiscoverySyncPayload;
import com.melvinia.platform.fabric.networking.v1.ServerPlayNetworking;
import com.melvinia.practice.PracticeEngine;
import com.melvinia.screen.InscriptionTableScreenHandler;
import com.melvinia.sigil.GlyphPotency;
import com.melvinia.sigil.PlayerDiscoveredSigils;
import com.melvinia.sigil.SigilForce;
import com.melvinia.sigil.SigilPatternManager;
import com.melvinia.util.AdvancementHelper;
import com.melvinia.value.SummonCost;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

/**
 * The inscription table. Slots 0-8 form the 3x3 glyph grid; slot 9 is the output, where the
 * written sigil lands. Both write paths consume one glyph from each grid slot.
 */
public class InscriptionTableBlockEntity extends BlockEntity implements MenuProvider, WorldlyContainer {
	public static final int GRID_SLOTS = 9;
	public static final int OUTPUT_SLOT = 9;
	public static final int INVENTORY_SIZE = 10;

	private NonNullList<ItemStack> inventory = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);

	public InscriptionTableBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.INSCRIPTION_TABLE, pos, state);
	}

	/**
	 * The attribute the current grid would inscribe, or null when a slot holds no glyph or the
	 * layout matches no known pattern. A pure read; it makes no change.
	 */
	@Nullable
	private String getMatchedAttribute() {
		List<SigilForce> forces = new ArrayList<>(GRID_SLOTS);
		for (int i = 0; i < GRID_SLOTS; i++) {
			SigilForce force = GlyphItem.forceOf(this.inventory.get(i));
			// Any slot without a force means no match, so a partial grid never inscribes.
			if (force == null) return null; // empty slot: nothing to inscribe
			forces.add(force);
		}
		return SigilPatternManager.INSTANCE.match(forces);
	}

	/** Whether the output slot can take the given sigil: empty, or the same sigil with room left. */
	private boolean outputAccepts(ItemStack stack) {
		ItemStack out = this.inventory.get(OUTPUT_SLOT);
		if (out.isEmpty()) return true;
		// A stack of the same sigil may grow only while below its max size.
		return ItemStack.isSameItemSameComponents(out, stack) && out.getCount() < out.getMaxStackSize();
	}

	/** Puts the sigil into the output slot, or grows the stack already there by one. */
	private void placeOutput(ItemStack stack) {
		ItemStack out = this.inventory.get(OUTPUT_SLOT);
		if (out.isEmpty()) {
			this.inventory.set(OUTPUT_SLOT, stack);
		} else {
			// This grows by exactly one, which assumes the new sigil is a single item. Call it
			// only after outputAccepts returned true.
			out.grow(1);
		}
	}

	/**
	 * Inscribe the sigil for {@code attribute}, if the grid spells it. The attribute is re-read
	 * from the grid rather than trusted from the caller.
	 */
	public void inscribe(ServerPlayer player, String attribute) {
		String matched = getMatchedAttribute();
		// A null or differing match writes nothing, so a stale or forged attribute from the client
		// is ignored.
		if (matched == null || !matched.equals(attribute)) return;

		ItemStack written = new ItemStack(ModItems.SIGIL);
		List<ModComponents.RitualSigilData.Cell> cells = new ArrayList<>(GRID_SLOTS);
		for (int i = 0; i < GRID_SLOTS; i++) {
			ItemStack slot = this.inventory.get(i);
			SigilForce force = GlyphItem.forceOf(slot);
			// An empty slot or a glyph without potency is recorded as tier 0 and potency -1. A
			// slot without a force gets the force id "".
			Integer potency = slot.isEmpty() ? null : slot.get(ModComponents.GLYPH_POTENCY);
			int tier = potency != null ? InkPotencyManager.tierOf(potency) : 0;
			cells.add(new ModComponents.RitualSigilData.Cell(
					force == null ? "" : force.id(), tier, potency != null ? potency : -1));
		}
		written.set(ModComponents.SIGIL_DATA,
				new ModComponents.SigilData(matched, GlyphPotency.grade(grid()), cells));
		// An index of 0 or below has no model. The sigil is still written, just without custom
		// model data.
		int model = SigilPatternManager.INSTANCE.modelIndexOf(matched);
		if (model > 0) {
			written.set(DataComponents.CUSTOM_MODEL_DATA,
					new CustomModelData(List.of((float) model), List.of(), List.of(), List.of()));
		} else {
			com.melvinia.MelviNia.LOGGER.warn(
					"[sigil] attribute '{}' has no sigil model; the sigil is left blank", matched);
		}
		// The output is checked before any glyph is consumed, so a blocked output costs nothing.
		if (!outputAccepts(written)) return;
		for (int i = 0; i < GRID_SLOTS; i++) {
			this.inventory.get(i).shrink(1);
			// Drained slots are reset to the shared EMPTY stack.
			if (this.inventory.get(i).isEmpty()) this.inventory.set(i, ItemStack.EMPTY);
		}
		placeOutput(written);
		// With a null player, glyphs are still consumed, but no advancement, discovery or sync
		// happens.
		if (player != null) {
			AdvancementHelper.grant(player, "first_inscription", "first_inscription");
			// The discovery sync is sent only when the sigil is newly added.
			if (PlayerDiscoveredSigils.add(player, matched)) {
				ServerPlayNetworking.send(player,
						SigilDiscoverySyncPayload.forPlayer(player));
			}
			// Milestones are re-evaluated from the running total on every inscription, not only on
			// a new discovery.
			grantSigilMilestones(player, PlayerDiscoveredSigils.get(player).size());
		}
		BlockEntityUtil.markDirtyAndSync(this);
	}

	/** Grants the milestone advancements for the player's total discovered sigil count. */
	public static void grantSigilMilestones(ServerPlayer player, int sigilCount) {
		if (player == null) return;
		// The thresholds are cumulative. A count of 35 grants both the 10 and the 30 milestones.
		if (sigilCount >= 10) AdvancementHelper.grant(player, "seeker_of_sigils", "seeker_of_sigils");
		if (sigilCount >= 30) AdvancementHelper.grant(player, "scholar_of_sigils", "scholar_of_sigils");
		if (sigilCount >= 90) AdvancementHelper.grant(player, "master_of_sigils", "master_of_sigils");
	}

	/** The potency this grid would give a ritual sigil, as read by {@link GlyphPotency#potency(List)}. */
	public double gridPotency() {
		return GlyphPotency.potency(grid());
	}

	/** The contents of the grid slots, the view {@link GlyphPotency} reads. */
	private List<ItemStack> grid() {
		return inventory.subList(0, GRID_SLOTS);
	}

	/** Whether every grid slot holds a glyph. A ritual sigil needs all nine. */
	public boolean gridFull() {
		return GlyphPotency.gridFull(grid());
	}

	/**
	 * Write a ritual sigil into the output slot for the chosen mode, subject and tier. Every
	 * check re-derives its inputs from the grid and the registries. A locked player, a tier the
	 * grid is too weak for, an incomplete grid, a non-summonable or unstudied mob, an undiscovered
	 * or unpriceable subject, ink too weak for the subject's price, or a blocked output slot all
	 * write nothing; most of them tell the player why.
	 *
	 * @param mode    "drain", "mob", or "item"
	 * @param subject an entity id for "mob"; unused otherwise
	 * @param tier    the selected tier, 1 to 4
	 * @param input   the item priced for "item"
	 */
	public void inscribeRitual(ServerPlayer player, String mode, String subject, int tier, ItemStack input) {
		// Rites must be unlocked through practice first.
		if (!PracticeEngine.ritesUnlocked(player)) {
			// player is dereferenced at once, so this path requires a non-null player.
			player.sendOverlayMessage(Component.translatable("message.melvinia.ritual.rites_locked"));
			return;
		}
		// A tier outside 1 to 4 is refused with no message, as is a grid with no potency.
		if (tier < 1 || tier > 4) return;
		double potency = gridPotency();
		if (potency <= 0.0) return;
		// Both the grid mean and the tier floor are in tenths, and all floor comparisons use these
		// integers.
		int gridTenths = GlyphPotency.shownMean(grid());
		int tenths = GlyphPotency.tierFloor(tier);
		// The grid's shown mean must reach the chosen tier's floor.
		if (gridTenths < tenths) {
			player.sendOverlayMessage(Component.translatable("message.melvinia.ritual.tier_too_weak",
					tier, GlyphPotency.tenths(tenths)));
			return;
		}
		if (!gridFull()) {
			player.sendOverlayMessage(Component.translatable("message.melvinia.ritual.grid_incomplete"));
			return;
		}
		double subjectCost;
		net.minecraft.resources.Identifier subjectId;
		if ("drain".equals(mode)) {
			subjectCost = 0.0;
			subjectId = ModComponents.RitualSigilData.NO_SUBJECT;
		} else if ("mob".equals(mode)) {
			subjectId = net.minecraft.resources.Identifier.tryParse(subject);
			// An unparsable or unregistered entity id is refused with no message.
			if (subjectId == null || !net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.containsKey(subjectId)) return;
			if (!SummonCost.callable(net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getValue(subjectId))) {
				player.sendOverlayMessage(Component.translatable("message.melvinia.ritual.not_summonable"));
				return;
			}
			if (!PracticeEngine.isSummonUnlocked(player, net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getValue(subjectId))) {
				player.sendOverlayMessage(Component.translatable("message.melvinia.ritual.unstudied"));
				return;
			}
			var summon = SummonCost.ofMob(net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getValue(subjectId));
			// The price must be present, above zero and finite. The !(x > 0) form also rejects
			// NaN.
			if (summon.isEmpty() || !(summon.getAsDouble() > 0) || !Double.isFinite(summon.getAsDouble())) {
				player.sendOverlayMessage(Component.translatable("message.melvinia.ritual.unpriceable"));
				return;
			}
			double price = summon.getAsDouble();
			// The grid's shown mean must also reach the ink floor the subject's price demands.
			int floor = GlyphPotency.requiredMean(mode, price);
			if (gridTenths < floor) {
				player.sendOverlayMessage(Component.translatable("message.melvinia.ritual.ink_too_weak_named",
						GlyphPotency.tenths(gridTenths), GlyphPotency.tenths(floor)));
				return;
			}
			subjectCost = price;
		} else if ("item".equals(mode)) {
			// An empty input item is refused with no message.
			if (input.isEmpty()) return;
			subjectId = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(input.getItem());
			var usePrice = SummonCost.of(input);
			boolean priceable = usePrice.isPresent() && usePrice.getAsDouble() > 0
					&& Double.isFinite(usePrice.getAsDouble());
			// A priceable item must also be discovered; an unpriceable one is refused below.
			if (priceable && !com.melvinia.reveal.DiscoveryServer.knows(player, input.getItem())) {
				player.sendOverlayMessage(Component.translatable("message.melvinia.ritual.undiscovered"));
				return;
			}
			if (!priceable) {
				player.sendOverlayMessage(Component.translatable("message.melvinia.ritual.unpriceable"));
				return;
			}
			int floor = GlyphPotency.requiredMean(mode, usePrice.getAsDouble());
			if (gridTenths < floor) {
				player.sendOverlayMessage(Component.translatable("message.melvinia.ritual.ink_too_weak_named",
						GlyphPotency.tenths(gridTenths), GlyphPotency.tenths(floor)));
				return;
			}
			subjectCost = usePrice.getAsDouble();
		} else {
			return;
		}
		// Record each grid cell's force, tier and potency on the sigil.
		List<ModComponents.RitualSigilData.Cell> cells = new ArrayList<>(GRID_SLOTS);
		for (int i = 0; i < GRID_SLOTS; i++) {
			ItemStack s = inventory.get(i);
			SigilForce force = GlyphItem.forceOf(s);
			Integer cellPotency = s.isEmpty() ? null : s.get(ModComponents.GLYPH_POTENCY);
			int cellTier = cellPotency != null ? InkPotencyManager.tierOf(cellPotency) : 0;
			cells.add(new ModComponents.RitualSigilData.Cell(force == null ? "" : force.id(), cellTier,
					cellPotency != null ? cellPotency : -1));
		}
		ItemStack written = new ItemStack(ModItems.SIGIL);
		// The potency stored is the raw gridPotency value, not the tenths mean used for the floor
		// checks.
		written.set(ModComponents.RITUAL_SIGIL_DATA,
				new ModComponents.RitualSigilData(mode, subjectId, subjectCost, potency, tier,
						cells, 0.0, false, 0.0));
		// Checked before the grid shrinks, so a blocked output consumes nothing.
		if (!outputAccepts(written)) {
			player.sendOverlayMessage(Component.translatable("message.melvinia.ritual.output_blocked"));
			return;
		}
		for (int i = 0; i < GRID_SLOTS; i++) {
			// gridFull already required every slot to hold a glyph, so this empty check never
			// skips a slot here.
			if (!inventory.get(i).isEmpty()) {
				inventory.get(i).shrink(1);
				if (inventory.get(i).isEmpty()) inventory.set(i, ItemStack.EMPTY);
			}
		}
		placeOutput(written);
		// Reads the component back from the written stack. Anything that is neither mob nor drain
		// is granted the item sigil advancement.
		var data = written.get(ModComponents.RITUAL_SIGIL_DATA);
		if (data instanceof ModComponents.RitualSigilData rd) {
			if (rd.isMob()) {
				AdvancementHelper.grant(player, "book/summon_sigil", "inscribed");
			} else if (rd.isDrain()) {
				AdvancementHelper.grant(player, "book/drain_sigil", "inscribed");
			} else {
				AdvancementHelper.grant(player, "book/item_sigil", "inscribed");
			}
		}
		BlockEntityUtil.markDirtyAndSync(this);
	}

	@Override
	public Component getDisplayName() {
		return Component.translatable("block.melvinia.inscription_table");
	}

	@Nullable
	@Override
	public AbstractContainerMenu createMenu(int syncId, Inventory playerInventory, Player player) {
		return new InscriptionTableScreenHandler(syncId, playerInventory, this);
	}

	// --- Container ---

	@Override
	public int getContainerSize() {
		return INVENTORY_SIZE;
	}

	@Override
	public boolean isEmpty() {
		for (ItemStack stack : this.inventory) {
			if (!stack.isEmpty()) return false;
		}
		return true;
	}

	@Override
	public ItemStack getItem(int slot) {
		return this.inventory.get(slot);
	}

	@Override
	public ItemStack removeItem(int slot, int amount) {
		ItemStack removed = ContainerHelper.removeItem(this.inventory, slot, amount);
		if (!removed.isEmpty()) BlockEntityUtil.markDirtyAndSync(this);
		return removed;
	}

	@Override
	public ItemStack removeItemNoUpdate(int slot) {
		ItemStack removed = ContainerHelper.takeItem(this.inventory, slot);
		if (!removed.isEmpty()) BlockEntityUtil.markDirtyAndSync(this);
		return removed;
	}

	@Override
	public void setItem(int slot, ItemStack stack) {
		this.inventory.set(slot, stack);
		// The count is clamped on the stored stack itself, after it is placed in the slot.
		if (stack.getCount() > this.getMaxStackSize()) stack.setCount(this.getMaxStackSize());
		BlockEntityUtil.markDirtyAndSync(this);
	}

	@Override
	public boolean stillValid(Player player) {
		return Container.stillValidBlockEntity(this, player);
	}

	@Override
	public void clearContent() {
		this.inventory.clear();
	}

	@Override
	public boolean canPlaceItem(int slot, ItemStack stack) {
		// Output slot doesn't accept inserted items
		if (slot == OUTPUT_SLOT) return false;
		// Grid slots accept only glyphs.
		return stack.getItem() instanceof GlyphItem;
	}

	// --- WorldlyContainer ---
	// Glyphs go into the grid from any side but the bottom; written sigils come out the bottom.

	private static final int[] GRID = {0, 1, 2, 3, 4, 5, 6, 7, 8};
	private static final int[] OUT = {OUTPUT_SLOT};

	@Override
	public int[] getSlotsForFace(Direction side) {
		// The bottom face exposes only the output slot. Every other face exposes only the grid.
		return side == Direction.DOWN ? OUT : GRID;
	}

	@Override
	public boolean canPlaceItemThroughFace(int slot, ItemStack stack, @Nullable Direction side) {
		// A null side falls through to the grid checks.
		if (side == Direction.DOWN) return false;
		return slot < GRID_SLOTS && canPlaceItem(slot, stack);
	}

	@Override
	public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
		// Extraction is allowed from any exposed face, but only from the output slot.
		return slot == OUTPUT_SLOT;
	}

	// --- Persistence ---

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		ContainerHelper.saveAllItems(output, this.inventory);
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		// Starting from a fresh list means slots absent from the save load as empty.
		this.inventory = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
		ContainerHelper.loadAllItems(input, this.inventory);
	}

	// --- Client sync ---
	// The contents ride the block entity update packet.

	@Override
	@Nullable
	public Packet<ClientGamePacketListener> getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		// The update tag is the full saved data, so the client receives the whole inventory.
		return saveWithoutMetadata(registries);
	}

	private float clientEnergy;

	/** Eases the client-side energy toward {@code target} by {@code deltaTime} and returns it. */
	public float advanceClientEnergy(float target, float deltaTime) {
		// deltaTime is the blend factor: 0 keeps the value and 1 jumps to the target. For example,
		// going from 0 toward 10 with 0.25 gives 2.5.
		clientEnergy = net.minecraft.util.Mth.lerp(deltaTime, clientEnergy, target);
		return clientEnergy;
	}
}
