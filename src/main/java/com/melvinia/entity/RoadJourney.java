package com.melvinia.entity;

import com.melvinia.core.Kinds;
import com.melvinia.value.Dial;
import com.melvinia.value.GlyphWrites;
import com.melvinia.value.RoadWalk;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;

/** Serializes a RoadWalk trace into the journey NBT. */
final class RoadJourney {
	private RoadJourney() {}

	/** Every stage: slots, grid, writes, and the creature named after the stage and as written. */
	static CompoundTag of(RoadWalk.Trace trace, Kinds.Id kind, Identifier subject, double worth) {
		CompoundTag journey = new CompoundTag();
		// addWaiting relies on this emptiness to do nothing.
		if (trace == null || trace.stages.isEmpty()) return journey; // nothing walked: empty tag
		journey.putString("subject", subject.toString());
		journey.putString("kind", kind.name());
		journey.putDouble("worth", worth);
		// Passes: stages that are neither the birth nor an encore.
		int passes = 0;
		for (RoadWalk.Stage st : trace.stages) {
			if (!st.birth() && !st.encore()) passes++;
		}
		journey.putInt("passes", passes);
		ListTag stops = new ListTag();
		for (RoadWalk.Stage st : trace.stages) {
			CompoundTag stop = new CompoundTag();
			stop.putInt("node", st.stop().node());
			stop.putInt("ring", st.stop().ring());
			stop.putBoolean("birth", st.birth());
			stop.putBoolean("broke", st.broke());
			// The encore flag is stored under the key "echo".
			stop.putBoolean("echo", st.encore());
			ListTag slots = new ListTag();
			for (Dial slot : Dial.values()) {
				CompoundTag cell = new CompoundTag();
				cell.putString("key", slot.key);
				// Values are stored scaled by the slot's reach.
				double reach = reachOf(slot, trace);
				// The rest value always comes from the first stage, so it is the same at every
				// stop.
				cell.putDouble("rest", restOf(trace.stages.get(0), st, slot, worth) * reach);
				cell.putDouble("arrived", st.arrived().get(slot) * reach);
				cell.putDouble("wrote", st.written().get(slot) * reach);
				cell.putDouble("taxed", st.taxed().get(slot) * reach);
				cell.putDouble("left", st.after().get(slot) * reach);
				// Written only when the stage has a nature.
				if (st.nature() != null) cell.putDouble("nature", st.nature().get(slot) * reach);
				slots.add(cell);
			}
			stop.put("slots", slots);
			ListTag grid = new ListTag();
			for (RoadWalk.Cell c : st.cells()) {
				CompoundTag cell = new CompoundTag();
				cell.putString("force", c.force().id());
				cell.putInt("potency", c.potency());
				grid.add(cell);
			}
			stop.put("grid", grid);
			ListTag glyphs = new ListTag();
			for (RoadWalk.Wrote w : st.wrote()) {
				CompoundTag g = new CompoundTag();
				g.putBoolean("bound", w.bound());
				g.putString("force", w.force().id());
				g.putInt("potency", w.potency());
				g.putDouble("strength", w.strength());
				g.putString("slot", w.dial().key);
				g.putString("way", w.way().name());
				g.putDouble("amount", w.amount() * reachOf(w.dial(), trace));
				glyphs.add(g);
			}
			stop.put("wrote", glyphs);
			// Written only when both shaken slots are present.
			if (st.shookA() != null && st.shookB() != null) {
				stop.putString("shookA", st.shookA().key);
				stop.putString("shookB", st.shookB().key);
			}
			// The creature named from SLOT_10 after the stage and as written.
			stop.putString("creature", nameOf(kind, subject, st.after().get(Dial.SLOT_10), worth));
			stop.putString("creatureW", nameOf(kind, subject, st.written().get(Dial.SLOT_10), worth));
			stops.add(stop);
		}
		journey.put("stops", stops);
		return journey;
	}

	/** Attaches the waiting writes to the first birth stage as a "waiting" list. */
	static void addWaiting(CompoundTag journey, RoadWalk.Trace trace, Kinds.Id kind, List<RoadWalk.Write> paper) {
		// Only the first stop flagged as birth gets the list. Each write is gathered with its own
		// new Totals.
		if (journey.isEmpty() || trace == null || paper.isEmpty()) return;
		ListTag stops = journey.getListOrEmpty("stops");
		for (int i = 0; i < stops.size(); i++) {
			CompoundTag st = stops.getCompoundOrEmpty(i);
			if (!st.getBooleanOr("birth", false)) continue;
			ListTag glyphs = new ListTag();
			for (RoadWalk.Write w : paper) {
				GlyphWrites.gather(kind, w.force(), w.potency(), w.strength(),
					new GlyphWrites.Totals(), (force, potency, strength, slot, way, magnitude) -> {
						CompoundTag g = new CompoundTag();
						g.putBoolean("bound", true);
						g.putString("force", force.id());
						g.putInt("potency", potency);
						g.putDouble("strength", strength);
						g.putString("slot", slot.key);
						g.putString("way", way.name());
						g.putDouble("amount", magnitude * reachOf(slot, trace));
						glyphs.add(g);
					});
			}
			if (!glyphs.isEmpty()) st.put("waiting", glyphs);
			// Stops after the first birth stop even when it gathered nothing.
			break;
		}
	}

	/** The trace's reach for the reference slots SLOT_11 and SLOT_12; 1 for every other slot. */
	private static double reachOf(Dial slot, RoadWalk.Trace trace) {
		return slot == Dial.SLOT_11 || slot == Dial.SLOT_12 ? trace.reach : 1;
	}

	/** The rite's standing before its ink: the worth for SLOT_10, the birth nature (or arrival) for the reference slots, and the neutral for everything else. */
	private static double restOf(RoadWalk.Stage birth, RoadWalk.Stage at, Dial slot, double worth) {
		if (slot == Dial.SLOT_10) return worth;
		if (slot != Dial.SLOT_11 && slot != Dial.SLOT_12) return slot.neutral;
		// Falls back to the birth arrival when the birth stage has no nature.
		return (birth.nature() != null ? birth.nature() : birth.arrived()).get(slot);
	}

	private static String nameOf(Kinds.Id kind, Identifier subject, double self, double worth) {
		return Kinds.of(kind).answer().of(subject, self, worth).toString();
	}

}
