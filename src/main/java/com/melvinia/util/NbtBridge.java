package com.melvinia.util;

import com.melvinia.MelviNia;
import com.mojang.serialization.MapCodec;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Codec-based NBT helpers.
 * <p>
 * The whole storage root is read and written through {@code ValueInput.read(MapCodec)} /
 * {@code ValueOutput.store(...)}. {@code ItemStack.CODEC} round-trips all components,
 * so stack NBT is lossless.
 */
public final class NbtBridge {

	private NbtBridge() {
	}

	/** Reads the whole storage root of {@code input} as a {@link CompoundTag} (empty on failure). */
	public static CompoundTag read(ValueInput input) {
		// A missing or undecodable root yields a new empty tag, which looks the same as an empty
		// stored one.
		return input.read(WHOLE).orElseGet(CompoundTag::new);
	}

	/** Writes {@code tag} as the whole storage root of {@code output}. */
	public static void write(ValueOutput output, CompoundTag tag) {
		output.store(WHOLE, tag);
	}

	/** Encodes an {@link ItemStack} to its tag form (all components, lossless). */
	public static Tag saveStack(HolderLookup.Provider registries, ItemStack stack) {
		if (stack.isEmpty()) {
			// Callers must skip empty stacks before saving; parseStack maps an empty tag back to
			// EMPTY.
			throw new IllegalStateException("Cannot encode empty ItemStack");
		}
		// getOrThrow throws if the stack cannot be encoded.
		return ItemStack.CODEC.encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), stack)
				.getOrThrow();
	}

	/** Decodes an {@link ItemStack} from its tag form; {@link ItemStack#EMPTY} when blank/invalid. */
	public static ItemStack parseStack(HolderLookup.Provider registries, CompoundTag tag) {
		if (tag.isEmpty()) {
			return ItemStack.EMPTY;
		}
		// A partially valid stack is logged and kept; EMPTY is returned only when nothing could be
		// decoded.
		return ItemStack.CODEC.parse(registries.createSerializationContext(NbtOps.INSTANCE), tag)
				.resultOrPartial(message -> MelviNia.LOGGER.error("Tried to load invalid item: '{}'", message))
				.orElse(ItemStack.EMPTY);
	}

	/** UUID → int[4] tag. */
	public static IntArrayTag uuidTag(UUID uuid) {
		return new IntArrayTag(UUIDUtil.uuidToIntArray(uuid));
	}

	/** Reads a UUID written by {@link #uuidTag}. Throws if the tag is not an int[4] UUID. */
	public static UUID uuidOf(Tag tag) {
		// The length check guards uuidFromIntArray, which reads exactly four ints.
		if (tag instanceof IntArrayTag iat && iat.getAsIntArray().length == 4) {
			return UUIDUtil.uuidFromIntArray(iat.getAsIntArray());
		}
		throw new IllegalArgumentException(
				"Expected UUID-Tag to be of type INT[] of length 4, but found " + tag);
	}

	/** Maps the storage root straight onto a {@link CompoundTag}. */
	private static final MapCodec<CompoundTag> WHOLE = MapCodec.assumeMapUnsafe(CompoundTag.CODEC);
}
