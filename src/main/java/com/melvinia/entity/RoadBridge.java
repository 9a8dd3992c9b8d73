package com.melvinia.entity;

import com.melvinia.block.entity.MarkBlockEntity;
import com.melvinia.chalk.Roster;
import com.melvinia.component.ModComponents;
import com.melvinia.core.Kinds;
import com.melvinia.item.GlyphItem;
import com.melvinia.sigil.SigilForce;
import com.melvinia.value.RoadPlan;
import com.melvinia.value.RoadWalk;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Translates a rite's state into the values RoadPlan and RoadWalk work with. */
final class RoadBridge {
	private RoadBridge() {}

	/** The web as the router reads it. Parent ids become indices into this same list (-1 when absent); tiers are at least 1. */
	static List<RoadPlan.Node> webOf(List<Roster.Member> members) {
		List<RoadPlan.Node> nodes = new ArrayList<>(members.size());
		for (int i = 0; i < members.size(); i++) {
			Roster.Member member = members.get(i);
			int parent = -1;
			for (int k = 0; k < members.size(); k++) {
				if (members.get(k).id().equals(member.parent())) { parent = k; break; }
			}
			nodes.add(new RoadPlan.Node(i, Math.max(1, member.tier()), parent));
		}
		return nodes;
	}

	/** Where this rite sits in its own web, by id — -1 when it is not listed. */
	static int indexOf(List<Roster.Member> members, RitualEntity ritual) {
		// Matches on the rite's UUID, and the first match wins.
		for (int i = 0; i < members.size(); i++) if (members.get(i).id().equals(ritual.getUUID())) return i;
		return -1;
	}

	/** One ring's sigil as the road reads it — each cell at its worth; cells with an unknown force are skipped. */
	static RoadWalk.Sigil sigilOf(ModComponents.RitualSigilData ringData) {
		List<RoadWalk.Cell> cells = new ArrayList<>();
		for (ModComponents.RitualSigilData.Cell cell : ringData.cells()) {
			SigilForce force = SigilForce.byId(cell.force());
			if (force == null) continue;
			cells.add(new RoadWalk.Cell(force, cell.worth()));
		}
		// Drain takes precedence over mob. A ring that is neither is treated as an item summon.
		Kinds.Id kind = ringData.isDrain() ? Kinds.Id.DRAIN
			: ringData.isMob() ? Kinds.Id.SUMMON_MOB : Kinds.Id.SUMMON_ITEM;
		return new RoadWalk.Sigil(kind, List.copyOf(cells));
	}

	/** A counted force with its potency, strength, the stone it is bound at (null for ring cells) and its glyph stack. */
	record Counted(SigilForce force, int potency, double strength, BlockPos stone, ItemStack glyph) {}

	/** What a ring holds: its inked cells followed by everything bound at its stone, passive first. */
	static List<Counted> counted(RitualEntity ritual, ServerLevel level, int ring) {
		List<Counted> out = new ArrayList<>();
		// Rings are 1-based. An out-of-range ring adds no cells but still returns the glyphs bound
		// at its stone.
		if (ring >= 1 && ring <= ritual.rings.size()) {
			for (ModComponents.RitualSigilData.Cell cell : ritual.rings.get(ring - 1).cells()) {
				SigilForce force = SigilForce.byId(cell.force());
				if (force == null) continue;
				Item inkItem = GlyphItem.of(force);
				ItemStack ink = inkItem == null ? ItemStack.EMPTY
					: new ItemStack(inkItem);
				if (!ink.isEmpty()) GlyphItem.stampInk(ink, cell.worth());
				// Ring cells count at strength 2 with no stone. Their ink stack is empty when the
				// force has no glyph item, and otherwise stamped with the cell's worth.
				out.add(new Counted(force, cell.worth(), 2, null, ink));
			}
		}
		out.addAll(boundGlyphs(ritual, level, ring));
		return out;
	}

	/** Writes for a ring: the passive glyphs, then the charges paid for at this ring (or the live actives when nothing was recorded). */
	static List<RoadWalk.Write> boundWrites(RitualEntity ritual, ServerLevel level, int ring) {
		List<RoadWalk.Write> out = new ArrayList<>();
		for (Counted glyph : passives(ritual, ring)) out.add(new RoadWalk.Write(glyph.force(), glyph.potency()));
		List<ModComponents.RitualSigilData.Charged> paid = ritual.paidFor(ring);
		// Null means nothing was recorded, which differs from an empty list. An empty list yields
		// the passives only.
		if (paid == null) {
			// No paid charges on record: use the live actives.
			for (Counted glyph : liveActives(ritual, level, ring)) out.add(new RoadWalk.Write(glyph.force(), glyph.potency(), 2));
		} else {
			for (ModComponents.RitualSigilData.Charged charge : paid) {
				SigilForce force = SigilForce.byId(charge.force());
				// Paid charges whose force id is unknown are dropped.
				if (force != null) out.add(new RoadWalk.Write(force, charge.potency(), 2));
			}
		}
		return out;
	}

	/** Live active glyphs with no matching paid charge at this ring, each paid charge matching at most once. Empty when nothing was paid for. */
	static List<RoadWalk.Write> waitingWrites(RitualEntity ritual, ServerLevel level, int ring) {
		List<ModComponents.RitualSigilData.Charged> paid = ritual.paidFor(ring);
		if (paid == null) return List.of();
		List<ModComponents.RitualSigilData.Charged> unused = new ArrayList<>(paid);
		List<RoadWalk.Write> missed = new ArrayList<>();
		for (Counted glyph : liveActives(ritual, level, ring)) {
			int slot = -1;
			for (int i = 0; i < unused.size(); i++) {
				ModComponents.RitualSigilData.Charged charge = unused.get(i);
				// A match needs the same force id and potency. Removing the matched charge means
				// identical actives each need their own charge. For example, paid [fire 3] with
				// actives [fire 3, fire 3] leaves one fire 3 missed.
				if (charge.force().equals(glyph.force().id()) && charge.potency() == glyph.potency()) { slot = i; break; }
			}
			if (slot >= 0) unused.remove(slot);
			else missed.add(new RoadWalk.Write(glyph.force(), glyph.potency(), 2));
		}
		return missed;
	}

	/** Everything bound at a ring's stone: passives first, then live actives. */
	private static List<Counted> boundGlyphs(RitualEntity ritual, ServerLevel level, int ring) {
		List<Counted> out = new ArrayList<>(passives(ritual, ring));
		out.addAll(liveActives(ritual, level, ring));
		return out;
	}

	/** Passive glyphs bound at a ring, counted at strength 1. */
	private static List<Counted> passives(RitualEntity ritual, int ring) {
		List<Counted> out = new ArrayList<>();
		for (Roster.Satellite sat : ritual.passiveGlyphs(ring)) {
			SigilForce force = GlyphItem.forceOf(sat.held());
			if (force == null) continue;
			Integer potency = sat.held().get(ModComponents.GLYPH_POTENCY);
			// A missing potency counts as 0.
			out.add(new Counted(force, potency == null ? 0 : potency, 1, sat.pos(), sat.held().copyWithCount(1)));
		}
		return out;
	}

	/** Active glyphs whose mark still has something to spend, counted at strength 2. */
	static List<Counted> liveActives(RitualEntity ritual, ServerLevel level, int ring) {
		List<Counted> out = new ArrayList<>();
		for (Roster.Satellite sat : ritual.activeGlyphs(ring)) {
			SigilForce force = GlyphItem.forceOf(sat.held());
			// The potency is read from the mark's act stack, not from the satellite's held stack.
			if (force == null || !(level.getBlockEntity(sat.pos()) instanceof MarkBlockEntity trap) || trap.spendable() <= 0) {
				continue; // unknown force, missing mark, or exhausted
			}
			Integer potency = trap.act().get(ModComponents.GLYPH_POTENCY);
			out.add(new Counted(force, potency == null ? 0 : potency, 2, sat.pos(), trap.act().copyWithCount(1)));
		}
		return out;
	}

	/** The ring sigil at each stop of the route. Null when any stop's rite is gone or its ring no longer exists. */
	static List<RoadWalk.Sigil> sigilsAlong(RoadPlan.Route route, List<Roster.Member> web, int ownIndex, RitualEntity ownRite, ServerLevel level) {
		List<RoadWalk.Sigil> sigils = new ArrayList<>(route.stops().size());
		for (RoadPlan.Stop stop : route.stops()) {
			// The own node uses the given rite without a lookup. Other nodes are looked up by UUID
			// and must be alive.
			RitualEntity rite = stop.node() == ownIndex ? ownRite
				: (level.getEntity(web.get(stop.node()).id()) instanceof RitualEntity other && other.isAlive()) ? other : null;
			// One missing rite or ring voids the whole route rather than giving a partial list.
			if (rite == null || stop.ring() > rite.rings.size()) return null;
			sigils.add(sigilOf(rite.rings.get(stop.ring() - 1)));
		}
		return sigils;
	}

}
