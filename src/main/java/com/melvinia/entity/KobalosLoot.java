/*
 * Loads death-count bands of weighted drops from kobalos/loot.json on each resource reload and
 * rolls the drops of a dying Kobalos. parse checks the JSON and turns it into immutable Band and
 * Entry records, which replace the shared list in one step. A missing file clears the list, while
 * a failed or band-less read keeps the old one. roll finds the band through bandFor, draws
 * weighted entries, merges plain items into full stacks, and makes each enchanted book on its own
 * through book.
 */
package com.melvinia.entity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvinia.MelviNia;
import com.melvinia.data.DataTable;
import com.melvinia.platform.fabric.resource.SimpleSynchronousResourceReloadListener;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.EnchantmentInstance;

/**
 * The band table of the dying mite, read from <code>kobalos/loot.json</code>.
 * <p>
 * Which band is used depends on how often the mite has already been killed.
 */
public final class KobalosLoot implements SimpleSynchronousResourceReloadListener {
	public static final KobalosLoot INSTANCE = new KobalosLoot();

	public static final double DEFAULT_ROLLS = 20.0;
	/**
	 * The list is only replaced as a whole, by an immutable copy, so readers on other threads see
	 * either the old table or the new one.
	 */
	private static volatile List<Band> bands = List.of();

	private KobalosLoot() {
	}

	@Override
	public Identifier getFabricId() {
		return Identifier.fromNamespaceAndPath("melvinia", "kobalos_loot");
	}

	@Override
	public void onResourceManagerReload(ResourceManager manager) {
		String text = DataTable.readFile(manager, "kobalos/loot.json", false);
		if (text.isEmpty()) {
			MelviNia.LOGGER.warn("kobalos/loot.json does not exist; the Kobalos drops nothing");
			bands = List.of();
			return;
		}
		try {
			List<Band> read = parse(text);
			// Null means the JSON had no bands list, and the previous table stays.
			if (read != null) {
				bands = List.copyOf(read);
			}
		} catch (RuntimeException failure) {
			MelviNia.LOGGER.error("kobalos/loot.json could not be read; the loot tables loaded before are kept", failure);
		}
	}

	/** One book on the loot list: which enchantment appears, and at what level. */
	public record BookSpec(Identifier enchantment, int level) {
	}

	public record Entry(Item item, double chance, int min, int max, List<BookSpec> books) {
	}

	public record Band(int from, int to, double rolls, List<Entry> entries, double total) {
	}

	static List<Band> parse(String text) {
		JsonObject root = JsonParser.parseString(text).getAsJsonObject();
		if (!root.has("bands") || !root.get("bands").isJsonArray()) {
			MelviNia.LOGGER.error("kobalos/loot.json has no \"bands\" list; the loot tables loaded before are kept");
			return null;
		}
		List<Band> read = new ArrayList<>();
		int number = 0;
		for (JsonElement element : root.getAsJsonArray("bands")) {
			number++;
			Band band = parseBand(element, number);
			if (band != null) {
				read.add(band);
			}
		}
		// bandFor depends on this ascending order of from.
		read.sort(Comparator.comparingInt(Band::from));
		for (int i = 1; i < read.size(); i++) {
			if (read.get(i).from() <= read.get(i - 1).to()) {
				MelviNia.LOGGER.warn("kobalos/loot.json: the tables from {} and from {} overlap; from {} deaths the later one is used",
						read.get(i - 1).from(), read.get(i).from(), read.get(i).from());
			}
		}
		return read;
	}

	private static Band parseBand(JsonElement element, int number) {
		if (!element.isJsonObject()) {
			MelviNia.LOGGER.warn("kobalos/loot.json: table number {} is not an object and is skipped", number);
			return null;
		}
		JsonObject band = element.getAsJsonObject();
		int[] span = span(band.get("deaths"));
		if (span == null) {
			MelviNia.LOGGER.warn("kobalos/loot.json: table number {} needs \"deaths\" as [first, last] or [first]; skipped", number);
			return null;
		}
		// Missing or non-numeric rolls fall back to 20, and negative values become 0.
		double rolls = DEFAULT_ROLLS;
		if (band.has("rolls")) {
			double raised = number(band.get("rolls"));
			rolls = Double.isFinite(raised) ? Math.max(0.0, raised) : DEFAULT_ROLLS;
		}
		List<Entry> entries = new ArrayList<>();
		double total = 0.0;
		// Without an entries list the band is kept empty with total 0, and roll then drops nothing
		// for it.
		if (band.has("entries") && band.get("entries").isJsonArray()) {
			for (JsonElement element2 : band.getAsJsonArray("entries")) {
				Entry entry = parseEntry(element2, number);
				if (entry != null) {
					entries.add(entry);
					total += entry.chance();
				}
			}
		}
		return new Band(span[0], span[1], rolls, List.copyOf(entries), total);
	}

	private static Entry parseEntry(JsonElement element, int number) {
		if (!element.isJsonObject()) {
			// Rows that are not objects are dropped without a log line.
			return null;
		}
		JsonObject entry = element.getAsJsonObject();
		if (!entry.has("item")) {
			MelviNia.LOGGER.warn("kobalos/loot.json: a row of table number {} has no \"item\" and is skipped", number);
			return null;
		}
		Identifier id = Identifier.tryParse(entry.get("item").getAsString());
		if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
			MelviNia.LOGGER.debug("kobalos/loot.json: {} is not an installed item; the row is skipped", entry.get("item"));
			return null;
		}
		double chance = number(entry.get("chance"));
		// The negated test also rejects the NaN that a missing or non-numeric chance gives.
		if (!(chance > 0.0) || !Double.isFinite(chance)) {
			MelviNia.LOGGER.warn("kobalos/loot.json: {} in table number {} needs a chance above 0; skipped", id, number);
			return null;
		}
		double itemMin = 1;
		double itemMax = 1;
		if (entry.has("count")) {
			JsonElement count = entry.get("count");
			// count accepts [min, max], [min] or a single number, so [2, 5] gives 2 to 5 and 3
			// gives exactly 3.
			if (count.isJsonArray() && count.getAsJsonArray().size() >= 1) {
				itemMin = number(count.getAsJsonArray().get(0));
				itemMax = count.getAsJsonArray().size() >= 2 ? number(count.getAsJsonArray().get(1)) : itemMin;
			} else {
				itemMin = itemMax = number(count);
			}
		}
		// Negated tests again catch NaN. A reversed pair such as [5, 2] is then swapped to 2 to 5.
		if (!(itemMin >= 1.0) || !(itemMax >= 1.0)) {
			MelviNia.LOGGER.warn("kobalos/loot.json: {} in table number {} needs a count of at least 1; skipped", id, number);
			return null;
		}
		if (itemMax < itemMin) {
			double swap = itemMin;
			itemMin = itemMax;
			itemMax = swap;
		}
		// Counts are capped at MAX_COUNT_PER_ROLL and truncated by the cast, so 2.7 becomes 2.
		int min = (int)Math.min((double) MAX_COUNT_PER_ROLL, itemMin);
		int max = (int)Math.min((double) MAX_COUNT_PER_ROLL, itemMax);
		Item item = BuiltInRegistries.ITEM.getValue(id);
		List<BookSpec> books = books(entry.get("book"), id, number);
		if (item == Items.ENCHANTED_BOOK && books.isEmpty()) {
			MelviNia.LOGGER.warn("kobalos/loot.json: the enchanted book in table number {} needs a \"book\" like \"minecraft:sharpness*3\"; skipped", number);
			return null;
		}
		if (item != Items.ENCHANTED_BOOK && !books.isEmpty()) {
			MelviNia.LOGGER.warn("kobalos/loot.json: \"book\" only works on the enchanted book, not on {}; it is ignored", id);
			books = List.of();
		}
		return new Entry(item, chance, min, max, books);
	}

	/**
	 * The books of an enchanted book row, written as "id*level" ("minecraft:sharpness*3"). The level
	 * defaults to 1, so "minecraft:mending" stands on its own.
	 */
	private static List<BookSpec> books(JsonElement element, Identifier item, int number) {
		List<BookSpec> books = new ArrayList<>();
		if (element == null) {
			return books;
		}
		List<JsonElement> candidates = new ArrayList<>();
		if (element.isJsonArray()) {
			element.getAsJsonArray().forEach(candidates::add);
		} else {
			candidates.add(element);
		}
		for (JsonElement candidate : candidates) {
			// Elements that are not strings become empty text, so they are reported and left out.
			String text = candidate.isJsonPrimitive() ? candidate.getAsString().trim() : "";
			// The last star splits name from level, so "minecraft:looting*2" gives level 2. A star
			// at position 0 is not taken as a separator, and the whole text stays the name.
			int mark = text.lastIndexOf('*');
			String name = mark > 0 ? text.substring(0, mark).trim() : text;
			Identifier enchantment = name.isEmpty() ? null : Identifier.tryParse(name);
			int level = 1;
			boolean good = enchantment != null;
			if (good && mark > 0) {
				try {
					level = Integer.parseInt(text.substring(mark + 1).trim());
				} catch (NumberFormatException invalid) {
					good = false;
				}
			}
			if (!good || level < 1) {
				MelviNia.LOGGER.warn("kobalos/loot.json: {} in table number {} has a book \"{}\" that is not \"id*level\"; it is left out", item, number, text);
				continue;
			}
			// Levels below 1 are rejected above, and higher levels are cut to 255.
			books.add(new BookSpec(enchantment, Math.min(level, 255)));
		}
		return books;
	}

	private static double number(JsonElement element) {
		// NaN marks a missing or non-numeric value, so callers can test with isFinite or a negated
		// comparison.
		return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()
				? element.getAsDouble() : Double.NaN;
	}

	/** A death span as [from, to]. One number alone leaves the span open upwards. */
	private static int[] span(JsonElement element) {
		if (element == null) {
			return null;
		}
		double from;
		// An open end stays Integer.MAX_VALUE, so [5] becomes {5, 2147483647}.
		double to = Integer.MAX_VALUE;
		if (element.isJsonArray() && element.getAsJsonArray().size() >= 1) {
			from = number(element.getAsJsonArray().get(0));
			if (element.getAsJsonArray().size() >= 2) {
				to = number(element.getAsJsonArray().get(1));
			}
		} else {
			from = number(element);
		}
		// An infinite last value passes and is clamped below. NaN is rejected, and so is an empty
		// array, which reads as NaN.
		if (!Double.isFinite(from) || Double.isNaN(to)) {
			return null;
		}
		// Both ends are clamped to 0 through Integer.MAX_VALUE before the cast, and a span that
		// ends before it starts is rejected.
		int first = (int)Math.max(0.0, Math.min((double) Integer.MAX_VALUE, from));
		int last = (int)Math.max(0.0, Math.min((double) Integer.MAX_VALUE, to));
		return last < first ? null : new int[] {first, last};
	}

	public static List<Band> bands() {
		return bands;
	}

	/** The band that stands for this number of deaths, the later table winning an overlap. */
	public static Band bandFor(int deaths) {
		// The table is read once into a local, so one call sees a single table even if a reload
		// swaps it meanwhile.
		List<Band> table = KobalosLoot.bands;
		if (table.isEmpty()) {
			return null;
		}
		// Starting from the first band means a death count below every from still uses the first
		// band.
		Band chosen = table.get(0);
		for (Band band : table) {
			// The last band whose from is at most deaths wins, and its to is not checked here.
			// With bands from 0 and from 10, 25 deaths give the band from 10.
			if (band.from() > deaths) {
				break;
			}
			chosen = band;
		}
		return chosen;
	}

	/** The most rolls one death may make. */
	public static final int MAX_ROLLS = 1000;

	/** The most of one item a single roll can form, before stacks are made. */
	static final int MAX_COUNT_PER_ROLL = 4096;

	/** The most stacks one death may drop. */
	static final int MAX_STACKS = 256;

	/**
	 * Rolls a dying Kobalos from its band. The same items add up into stacks, and the chances are
	 * weights measured against the band's total.
	 */
	public static List<ItemStack> roll(RandomSource random, int deaths, int rolls, ServerLevel level) {
		Band band = bandFor(deaths);
		List<ItemStack> drops = new ArrayList<>();
		if (band == null || band.entries().isEmpty() || band.total() <= 0.0) {
			return drops;
		}
		List<Entry> entries = band.entries();
		Map<Item, Integer> gained = new LinkedHashMap<>();
		List<ItemStack> booksGained = new ArrayList<>();
		// Rolls are capped at MAX_ROLLS, and zero or negative rolls give no draws.
		int rollCount = Math.min(rolls, MAX_ROLLS);
		for (int i = 0; i < rollCount; i++) {
			// One roll draws one entry from the band, weighted by its chance.
			double pick = random.nextDouble() * band.total();
			// Defaulting to the last entry covers a pick that rounding leaves at or just above
			// zero after the loop.
			Entry chosen = entries.get(entries.size() - 1);
			for (Entry entry : entries) {
				pick -= entry.chance();
				if (pick < 0.0) {
					chosen = entry;
					break;
				}
			}
			// Counts are uniform between min and max inclusive, so 2 to 5 adds 2, 3, 4 or 5.
			int count = chosen.min() + random.nextInt(chosen.max() - chosen.min() + 1);
			if (chosen.books().isEmpty()) {
				gained.merge(chosen.item(), count, Integer::sum);
			} else {
				// Every book rolls its own enchantment.
				for (int book = 0; book < count && booksGained.size() < MAX_STACKS; book++) {
					ItemStack stack = book(chosen.books(), random, level);
					if (stack != null) {
						booksGained.add(stack);
					}
				}
			}
		}
		// Insertion order keeps the first drawn items first. 130 of an item that stacks to 64
		// become stacks of 64, 64 and 2.
		for (Map.Entry<Item, Integer> stack : gained.entrySet()) {
			int left = stack.getValue();
			int size = Math.max(1, stack.getKey().getDefaultMaxStackSize());
			while (left > 0 && drops.size() < MAX_STACKS) {
				int part = Math.min(left, size);
				drops.add(new ItemStack(stack.getKey(), part));
				left -= part;
			}
		}
		// Books come after plain items, so they are the first to be cut when the stack limit is
		// reached.
		for (ItemStack stack : booksGained) {
			if (drops.size() >= MAX_STACKS) {
				break;
			}
			drops.add(stack);
		}
		return drops;
	}

	/** One enchanted book for one roll, its enchantment picked by random out of the row's list. */
	private static ItemStack book(List<BookSpec> books, RandomSource random, ServerLevel level) {
		Registry<Enchantment> enchantments =
				level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
		// The search starts at a random spec and wraps round, so three specs starting at 2 try 2,
		// 0, then 1, skipping enchantments this world's registry lacks.
		int start = random.nextInt(books.size());
		for (int i = 0; i < books.size(); i++) {
			BookSpec spec = books.get((start + i) % books.size());
			var enchantment = enchantments.get(ResourceKey.create(Registries.ENCHANTMENT, spec.enchantment()));
			if (enchantment.isPresent()) {
				return EnchantmentHelper.createBook(new EnchantmentInstance(enchantment.get(), spec.level()));
			}
		}
		MelviNia.LOGGER.debug("kobalos/loot.json: none of the enchantments of a book is in this world; no book drops");
		return null;
	}
}
