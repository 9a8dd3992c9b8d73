/*
 * Assembles the CompoundTag the ritual panel displays, from one RitualEntity and an optional focus
 * pair. A few summary keys are always written. Everything that needs world lookups (ring bars,
 * drain subject, cluster verdict and totals, the member map with its error cards, transport
 * threads, the ground scan, the setup and its marks) is written only when the ritual sits in a
 * ServerLevel. The setup section first builds one shared list of {ritual, ring, member pos} rows.
 * Every mark entry then runs through useRows against that list to record which rings use it.
 */
package com.melvinia.entity;

import com.melvinia.block.ChalkDustBlock;
import com.melvinia.block.entity.MarkBlockEntity;
import com.melvinia.chalk.ClusterJudge;
import com.melvinia.chalk.RingWiring;
import com.melvinia.chalk.Roster;
import com.melvinia.component.ModComponents;
import com.melvinia.core.Bank;
import com.melvinia.transport.NumenLedger;
import com.melvinia.util.NbtBridge;
import com.melvinia.value.DrainMath;
import com.melvinia.value.DrainPool;
import com.melvinia.value.Intent;
import com.melvinia.value.RoadWalk;
import com.melvinia.value.ValueTables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;

/** Builds the NBT snapshot the ritual panel shows. */
final class RitualPanelSnapshot {

	private RitualPanelSnapshot() {}

	/** Writes which rings use the mark at {@code markL}; a glyph (kind 2)
	  * also writes its active-on usage under the suffix "A". */
	private static void useRows(CompoundTag m, List<Object[]> rows,
								long markL, int kind) {
		useRows(m, rows, markL, kind, "");
		if (kind == 2) useRows(m, rows, markL, 3, "A");
	}

	/** Usage ledger as parallel arrays: the full count, but at most six
	  * {member pos, ring} entries. */
	private static void useRows(CompoundTag m, List<Object[]> rows,
								long markL, int kind, String sfx) {
		// Positions and ring numbers are kept in two parallel lists so a hit at index i pairs
		// up[i] with ur[i]. Both are later cut to the same length.
		List<Long> up = new ArrayList<>();
		List<Integer> ur = new ArrayList<>();
		for (Object[] row : rows) {
			RitualEntity o = (RitualEntity) row[0];
			int r1 = (int) row[1];
			RingWiring wr = o.peekWiring(r1);
			// Kind 0 (square chalk) and kind 3 (glyph active) count only when the ring's wiring is
			// known and lists the mark. Kind 1 (other chalk) and kind 2 (glyph passive) count
			// unless known wiring excludes the mark, so a ring with no wiring uses every circle
			// and passive glyph.
			boolean hit = switch (kind) {
				case 0 -> wr != null && wr.squaresOn.contains(markL);
				case 1 -> wr == null || !wr.circlesOff.contains(markL);
				case 2 -> wr == null || !wr.passiveOff.contains(markL);
				default -> wr != null && wr.activeOn.contains(markL);
			};
			if (hit) { up.add((long) row[2]); ur.add(r1); }
		}
		// The count is the full number of hits even though the arrays are capped. For example, 8
		// hits writes used=8 but only six entries into uA and uR.
		m.putInt("used" + sfx, up.size());
		int un = Math.min(6, up.size());
		long[] up6 = new long[un];
		int[] ur6 = new int[un];
		for (int i = 0; i < un; i++) { up6[i] = up.get(i); ur6[i] = ur.get(i); }
		m.putLongArray("uA" + sfx, up6);
		m.putIntArray("uR" + sfx, ur6);
	}

	/** True when some ring's bar has reached its declared size and the
	  * ritual reports its summon as crowded. */
	private static boolean crowdedFor(RitualEntity m, ServerLevel lvl) {
		// Bars reach a ring's declared size within a 1e-6 tolerance: with declared 10, a bar of
		// 9.9999995 already counts as full. summonCrowded is asked at most once, for the first
		// full ring. It is never asked when no ring is full.
		for (int r = 0; r < m.rings.size() && r < m.ringBar.length; r++)
			if (m.rings.get(r).declared() > 0
					&& m.ringBar[r] + 1e-6 >= m.rings.get(r).declared())
				return m.summonCrowded(lvl);
		return false;
	}

	/**
	 * Rank 0 or 1 gives no sub-ritual slots. Higher ranks all get the same table value, whatever
	 * their rank.
	 */
	private static int subSlotsFor(RitualEntity m) {
		return m.rank() <= 1 ? 0 : ValueTables.subritualSlots();
	}

	/** @param focusArg packed {@code {pos, ring}} of the ring the page was
	  *     last placed for, or null. The journey and the setup describe
	  *     that ring while it still shares this ritual's cluster. */
	static CompoundTag of(RitualEntity m, long[] focusArg) {
		CompoundTag r = new CompoundTag();
		r.putString("name", "Ritual Array");
		// The position is stored as BlockPos.asLong, which the client unpacks with BlockPos.of.
		// Every "pos" key in this snapshot uses the same packing.
		r.putLong("pos", m.blockPosition().asLong());
		r.putString("mode", m.isDrain() ? "DRAIN" : "SUMMON");
		r.putBoolean("hasDrain", m.hasDrain());
		r.putBoolean("hasSummon", m.hasSummon());
		// the chalk layer
		r.putInt("rank", m.rank());
		r.putInt("ringCount", m.rings.size());
		r.putInt("chalked", m.getChalkedSticks());
		r.putInt("chalkRequired", m.chalkRequired());
		r.putBoolean("sated", m.isChalked());
		r.putBoolean("obstructed", m.obstructed);
		r.putFloat("charge", m.getChargeFraction());
		r.putDouble("stored", m.stored);
		r.putDouble("capacity", m.getNumenCapacity());
		double potencySum = m.potencySum();
		r.putDouble("potencySum", potencySum);
		// a ritual banking into another one names that pool
		if (m.pool() != m) {
			r.putString("poolAt", m.pool().getUUID().toString().substring(0, 8));
			r.putDouble("poolStored", m.pool().stored);
		}
		// The remaining keys need entity and block lookups, so a non-server level gets only the
		// summary above.
		if (m.level() instanceof ServerLevel lvl) {
			// per-ring charge bars of the summon rings
			ListTag acts = new ListTag();
			for (int ri = 0; ri < m.rings.size() && ri < m.ringBar.length; ri++) {
				ModComponents.RitualSigilData seal = m.rings.get(ri);
				// Drain rings are skipped, so "acts" holds summon rings only, each carrying its
				// 0-based index.
				if (seal.isDrain()) continue;
				CompoundTag act = new CompoundTag();
				act.putInt("ring", ri);
				act.putBoolean("awakening", !seal.activated());
				act.putDouble("declared", seal.declared());
				act.putDouble("bar", m.ringBar[ri]);
				act.putString("hold", m.holdOf(ri));
				acts.add(act);
			}
			r.put("acts", acts);
			// crowding is only asked once some ring is full
			boolean full = false;
			for (int ri = 0; ri < m.rings.size() && ri < m.ringBar.length; ri++)
				if (m.rings.get(ri).declared() > 0
						&& m.ringBar[ri] + 1e-6 >= m.rings.get(ri).declared()) {
					full = true;
					break;
				}
			// "crowded" is absent, not false, when no ring is full.
			if (full) r.putBoolean("crowded", m.summonCrowded(lvl));
			// the first starving reagent ring names its missing item
			for (int ri = 0; ri < m.rings.size(); ri++) {
				// Rings are scanned in order. A reagent-held ring whose starvingReagent returns
				// null does not stop the search, so the first ring that names an item wins.
				if (!"reagent".equals(m.holdOf(ri))) continue;
				Item ov = m.starvingReagent(lvl, ri);
				if (ov != null) {
					r.putString("needReagent",
						Component.translatable(ov.getDescriptionId()).getString());
					break;
				}
			}
			{
				RitualEntity pool = m.pool();
				r.putInt("bankCap", pool.bankCap);
				r.putInt("entityId", m.getId());
				// Bank.leak is scaled by 20, Minecraft's ticks per second, so the value is a
				// per-second loss for the pool's current store.
				r.putDouble("leakPerSec",
					Bank.leak(pool.stored, ValueTables.leakFlatPerSecond(),
						ValueTables.leakPctPerSecond(), pool.leakMultiplier()) * 20.0);
				r.putDouble("containment", pool.leakMultiplier());
				r.putDouble("recentLeak", pool.recentLeak);
				r.putDouble("recentFed", pool.recentFed);
				// the live journey of the focused ring (ring 1 of this
				// ritual when nothing is focused)
				{
					// A ritual with no rings writes no journey at all.
					if (m.getRingCount() > 0) {
						RitualEntity surf = m;
						int inner = 0;
						// pin to the ring the page was last placed for while
						// it still shares this ritual's cluster
						if (focusArg != null) {
							RitualEntity c = RitualEntity.covering(
								lvl, BlockPos.of(focusArg[0]));
							if (c != null && m.sharesClusterWith(c)) {
								surf = c;
								// The focus ring is 1-based and clamped into the covering ritual's
								// 0-based range. With focus ring 3 and a two-ring ritual, min(2,
								// 1) gives inner 1. With focus ring 0, the -1 is raised to 0.
								inner = (int) Math.max(0L, Math.min(
									focusArg[1] - 1, Math.max(0, c.getRingCount() - 1)));
							}
						}
						// With no intent for that ring, no trace is asked for and no journey is
						// written.
						Intent ji = surf.intentFor(lvl, inner);
						if (ji != null) {
							RoadWalk.Trace jt = surf.traceFor(lvl, inner);
							CompoundTag touJ = RoadJourney.of(jt, ji.kind, ji.originSubject, ji.originWorth);
							RoadJourney.addWaiting(touJ, jt, ji.kind,
								RoadBridge.waitingWrites(surf, lvl, inner + 1));
							// an empty journey is not shipped
							if (!touJ.isEmpty()) {
								touJ.putInt("ring", inner + 1);
								touJ.putLong("ringPos", surf.blockPosition().asLong());
								touJ.putDouble("ringTrickle", surf.ringDrainTrickle(inner));
								r.put("journey", touJ);
							}
						}
					}
				}
			}
			// Written before the summon and drain sections, so it is present on every server
			// snapshot.
			r.putBoolean("allActivated", m.allActivated());
			// summon rings whose act is not possible
			if (m.hasSummon()) {
				java.util.List<Integer> inert = new java.util.ArrayList<>();
				for (int ri = 0; ri < m.rings.size(); ri++) {
					ModComponents.RitualSigilData seal = m.rings.get(ri);
					// A ring enters the inert list only if it is a summon ring and actPossible
					// rejects it. The list stores 1-based ring numbers.
					if (seal.isDrain() || RitualEntity.actPossible(seal)) continue;
					inert.add(ri + 1);
				}
				// actPossible is true when the list is empty. "inertRings" is written only when
				// there is something to list.
				r.putBoolean("actPossible", inert.isEmpty());
				if (!inert.isEmpty()) {
					int[] rs = new int[inert.size()];
					for (int i = 0; i < rs.length; i++)
						rs[i] = inert.get(i);
					r.putIntArray("inertRings", rs);
				}
			}
			if (m.hasDrain()) {
				r.putDouble("tricklePerSec",
					DrainMath.tricklePerSecond(m.drainPotency()));
				r.putDouble("drainPullCeiling", m.drainPullCeiling(lvl));
			}
			if (m.hasDrain()) r.putString("drainHold", m.holdOf(m.firstDrainRing()));
			// why a starved drain ring is starved
			if (m.hasDrain() && "reagent".equals(m.holdOf(m.firstDrainRing())))
			{
				Item ov = m.starvingReagent(lvl, m.firstDrainRing());
				if (ov != null) r.putString("drainNeed",
					Component.translatable(ov.getDescriptionId())
					.getString());
			}
			// why a drain with no subject holds still
			if (m.hasDrain() && m.boundMobs.isEmpty()
				&& m.drainWorkedItem(lvl) == null)
					r.putString("drainRefusal", m.drainRefusal(lvl));
			// fuel banked, the lock count and the fuel item's id
			if (m.hasDrain()) {
				// Negative fuel is reported as 0.
				r.putDouble("fuelLeft", Math.max(0, m.fuelLeft));
				r.putInt("drainLocks", m.drainLocks());
				r.putDouble("fuelCap", ValueTables.drainFuelCap());
				r.putString("drainFuelId", net.minecraft.core.registries
					.BuiltInRegistries.ITEM.getKey(
					com.melvinia.value.Reagents.drainFuel()).toString());
			}
			// the drain subject: a worked item, else a bound mob
			net.minecraft.world.entity.item.ItemEntity worked =
				m.hasDrain() ? m.drainWorkedItem(lvl) : null;
			if (worked != null) {
				r.putString("drainSubject", worked.getItem()
					.getHoverName().getString());
				r.putString("drainSubjectId",
					net.minecraft.core.registries.BuiltInRegistries.ITEM
					.getKey(worked.getItem().getItem()).toString());
				r.putString("drainSubjectKind", "item");
				java.util.OptionalDouble nm =
					com.melvinia.numen.Numen.ofStack(
						worked.getItem());
				// Progress is written only for an item with a positive numen value. Otherwise the
				// subject is named but has no bar.
				if (nm.isPresent() && nm.getAsDouble() > 0) {
					r.putDouble("drainSubjectNow", m.drainItemWorked());
					r.putDouble("drainSubjectMax", nm.getAsDouble());
					// flow fed beyond the item's ceiling
					double cost = m.drainItemExtra(lvl);
					// The extra flow is written only when positive, so a zero cost leaves the key
					// absent.
					if (cost > 0) r.putDouble("drainSubjectExtra", cost);
				}
			} else if (m.hasDrain() && m.drainBoundMob(lvl) != null) {
				net.minecraft.world.entity.LivingEntity mb = m.drainBoundMob(lvl);
				r.putString("drainSubjectKind", "mob");
				java.util.OptionalDouble bank = DrainPool.peek(mb, lvl);
				java.util.OptionalDouble cap = DrainPool.capacity(mb);
				// The mob's bar needs both a present bank and a positive capacity.
				if (bank.isPresent() && cap.isPresent() && cap.getAsDouble() > 0) {
					r.putDouble("drainSubjectNow", bank.getAsDouble());
					r.putDouble("drainSubjectMax", cap.getAsDouble());
				}
				r.putString("drainSubject", mb.getName().getString());
				r.putString("drainSubjectId",
					net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
					.getKey(mb.getType()).toString());
			}
			// structure + judgement
			r.put("rings", m.ringRowsFor(lvl));
			Roster cl = m.cluster();
			Roster.Member me = m.myRow();
			Roster.Verdict v = cl.verdict();
			// The verdict's location is optional and is written only when the verdict names one.
			r.putString("verdict", v.kind().name());
			r.putString("verdictReason", v.reason());
			if (v.where() != null)
				r.putLong("verdictWhere", v.where().asLong());
			// Counts every roster member. The totals below count only members whose entity is
			// currently loaded as a RitualEntity.
			r.putInt("members", cl.members().size());
			// tree totals across the cluster
			int webR = 0, webC = 0, webN = 0, seated = 0,
				seats = 0, used = 0, usable = 0;
			double webPot = 0;
			// webAwake starts true and is AND-reduced, so a cluster with no loaded members reports
			// all awake.
			boolean webAwake = true, webCrowd = false;
			for (Roster.Member w : cl.members()) {
				if (lvl.getEntity(w.id())
					instanceof RitualEntity rw) {
					webR += rw.rings.size();
					webC += rw.getChalkedSticks();
					webN += rw.chalkRequired();
					webPot += rw.potencySum();
					webAwake &= rw.allActivated();
					seats += ClusterJudge.glyphSeats(
						rw.rank());
					used += cl.childrenOf(
						rw.getUUID()).size();
					usable += subSlotsFor(rw);
					// crowding is per node; the tree view OR-reduces it
					webCrowd |= crowdedFor(rw, lvl);
					// Glyph seats are counted from the roster's satellites, not from the placed
					// blocks.
					for (Roster.Satellite s : w.satellites())
						if (s.isGlyph()) seated++;
				}
			}
			r.putInt("webRings", webR);
			r.putInt("webChalked", webC);
			r.putInt("webChalkRequired", webN);
			r.putInt("webSeated", seated);
			r.putInt("webSeats", seats);
			r.putDouble("webPotency", webPot);
			r.putBoolean("webAllAwake", webAwake);
			r.putInt("webSubsUsed", used);
			r.putInt("webSubsSlots", usable);
			// the cluster's total drain pull
			double pull = 0;
			// The pull is recomputed from each loaded drain member's potency, using the same
			// formula as "tricklePerSecond" above.
			for (Roster.Member w : cl.members())
				if (lvl.getEntity(w.id()) instanceof RitualEntity wd
					&& wd.hasDrain())
					pull += DrainMath.tricklePerSecond(wd.drainPotency());
			r.putDouble("webDrainPull", pull);
			r.putBoolean("webCrowded", webCrowd);
			// A member that feeds a parent names that parent by the first eight characters of its
			// UUID.
			if (me.parent() != null)
				r.putString("feeds", me.parent()
					.toString().substring(0, 8));
			int onm = 0;
			for (Roster.Satellite s : me.satellites())
				if (s.isGlyph()) onm++;
			r.putInt("glyphsSeated", onm);
			r.putInt("glyphSeats",
				ClusterJudge.glyphSeats(m.rank()));
			r.putInt("subsUsed",
				cl.childrenOf(m.getUUID()).size());
			r.putInt("subsSlots", subSlotsFor(m));
			if (cl.target() != null)
				r.putLong("targetPos", cl.target().pos()
					.asLong());
			// the MAP of the whole cluster, with its error cards
			ListTag map = new ListTag();
			ListTag errs = new ListTag();
			// Each member gets a map entry with its position, tier and "me" flag. Loaded members
			// add live stats, their ring rows, and error cards in the shared "errors" list.
			for (Roster.Member w : cl.members()) {
				CompoundTag e = new CompoundTag();
				e.putLong("pos", w.pos().asLong());
				e.putInt("tier", w.tier());
				e.putBoolean("me", w.id().equals(m.getUUID()));
				if (lvl.getEntity(w.id())
						instanceof RitualEntity o) {
					e.putInt("no", o.riteNo());
					e.putString("colors", o.getChalkColorSpec());
					e.putDouble("stored", o.stored);
					e.putDouble("cap", o.getNumenCapacity());
					e.putString("art", o.getArtSpec());
					e.putInt("sticks", o.getChalkedSticks());
					e.putBoolean("sated", o.isChalkSated());
					e.putFloat("chargeF", o.getChargeFraction());
					e.put("rings", o.ringRowsFor(lvl));
					// Each card carries its code, its member's position and its tier, so the
					// client can place it on the map.
					if (o.obstructed) {
						CompoundTag err = new CompoundTag();
						err.putString("code", "obstructed");
						err.putLong("pos", w.pos().asLong());
						err.putInt("tier", w.tier());
						errs.add(err);
					}
					if (!o.isChalked()) {
						CompoundTag err = new CompoundTag();
						err.putString("code", "chalk");
						err.putLong("pos", w.pos().asLong());
						err.putInt("tier", w.tier());
						// The number of chalked sticks still missing for the member.
						err.putInt("n", o.chalkRequired()
							- o.getChalkedSticks());
						errs.add(err);
					}
					// summon rings that are starved of a reagent or unpriced
					for (int rri = 0; rri < o.rings.size(); rri++) {
						if (o.rings.get(rri).isDrain()) continue;
						String rholds = o.holdOf(rri);
						// The hold string doubles as the card code, so only "reagent" and
						// "unpriced" summon rings produce cards. Ring numbers are 1-based.
						if ("reagent".equals(rholds)
								|| "unpriced".equals(rholds)) {
							CompoundTag err = new CompoundTag();
							err.putString("code", rholds);
							err.putLong("pos", w.pos().asLong());
							err.putInt("tier", w.tier());
							err.putInt("ring", rri + 1);
							if ("reagent".equals(rholds)) {
								Item ov = o.starvingReagent(lvl, rri);
								err.putString("item",
									ov == null ? "a reagent"
										: Component.translatable(ov
											.getDescriptionId())
											.getString());
							}
							errs.add(err);
						}
					}
					// a drain node starved of its fuel item
					if (o.hasDrain()
							&& "reagent".equals(o.holdOf(
								o.firstDrainRing()))) {
						CompoundTag err = new CompoundTag();
						err.putString("code", "fuel");
						err.putLong("pos", w.pos().asLong());
						err.putInt("tier", w.tier());
						err.putString("item",
							Component.translatable(
								com.melvinia.value.Reagents
									.drainFuel()
								.getDescriptionId()).getString());
						errs.add(err);
					}
				}
				// Mark positions and packed data are parallel arrays of equal length. This part is
				// written for unloaded members too.
				long[] mp = new long[w.marks().size()];
				int[] md = new int[w.marks().size()];
				for (int i = 0; i < w.marks().size(); i++) {
					mp[i] = w.marks().get(i).pos().asLong();
					md[i] = w.marks().get(i).packed();
				}
				e.putLongArray("markPos", mp);
				e.putIntArray("markData", md);
				if (w.parent() != null) {
					// The parent is found by scanning the roster for a matching id. If the parent
					// is not in this cluster, "parentPos" is left out.
					for (Roster.Member p : cl.members())
						if (p.id().equals(w.parent())) {
							e.putLong("parentPos",
								p.pos().asLong());
							break;
						}
				}
				ListTag sats = new ListTag();
				for (Roster.Satellite s : w.satellites()) {
					CompoundTag sc = new CompoundTag();
					sc.putLong("pos", s.pos().asLong());
					sc.putBoolean("glyph", s.isGlyph());
					// a planted mark's live state overrides the roster's copy
					boolean powered = s.spendable() > 0;
					int tag = s.spendable();
					int dye = 0;
					net.minecraft.world.item.ItemStack lit = s.held();
					if (lvl.getBlockEntity(s.pos()) instanceof MarkBlockEntity mb) {
						mb.ensureNumber(lvl);
						sc.putInt("no", mb.number());
						tag = mb.spendable();
						powered = tag > 0;
						lit = mb.identity();
						if (mb.isGlyph() && !mb.act().isEmpty())
							sc.put("stackA", NbtBridge.saveStack(
								lvl.registryAccess(), mb.act()));
						// The dye is read only for a ChalkDustBlock with a live mark entity.
						// Otherwise it stays 0.
						dye = lvl.getBlockState(s.pos())
							.getBlock() instanceof com.melvinia.block
								.ChalkDustBlock
							? lvl.getBlockState(s.pos()).getValue(
								com.melvinia.block.ChalkDustBlock.COLOR)
								.getId() : 0;
					}
					sc.putBoolean("lit", powered);
					sc.putInt("charges", tag);
					sc.putInt("dye", dye);
					// A glyph item adds its force id. Any non-empty held stack is saved whole.
					if (lit.getItem() instanceof com.melvinia.item
							.GlyphItem g)
						sc.putString("force", g.getForce().id());
					if (!lit.isEmpty())
						sc.put("stack", NbtBridge.saveStack(
							lvl.registryAccess(), lit));
					sats.add(sc);
				}
				e.put("sats", sats);
				map.add(e);
			}
			r.put("map", map);
			r.put("errors", errs);
			// Numen transport sources feeding this ritual
			ListTag threads = new ListTag();
			NumenLedger led = NumenLedger.of(lvl);
			// Every ledger edge from every sender is checked. Only NUMEN edges whose entity target
			// is this ritual's UUID become threads.
			for (BlockPos from : led.senders())
				for (NumenLedger.Edge e : led.edgesFrom(from))
					if (e.kind == NumenLedger.Kind.NUMEN
							&& m.getUUID().equals(e.entityTarget)) {
						CompoundTag tcell = new CompoundTag();
						tcell.putLong("from", from.asLong());
						tcell.putString("name", lvl.getBlockState(from)
							.getBlock().getName().getString());
						// flowMemory is scaled by 20 to a per-second rate. Rates of 0.004 or less
						// leave "rate" out, so an idle thread shows no number.
						double tr = e.flowMemory * 20.0;
						if (tr > 0.004) tcell.putDouble("rate", tr);
						threads.add(tcell);
					}
			r.put("threads", threads);
			// ground blocks within the cluster's region as a palette plus
			// positions, capped at 1400 blocks
			{
				// Each serialized block state goes into the palette once. gIdx points into it, and
				// gPos holds the matching block positions.
				List<String> pal = new ArrayList<>();
				Map<String, Integer> seen = new HashMap<>();
				List<Long> gPos = new ArrayList<>();
				List<Integer> gIdx = new ArrayList<>();
				java.util.HashSet<Long> doneCol = new java.util.HashSet<>();
				java.util.function.BiConsumer<BlockPos, net.minecraft.server.level
					.ServerLevel> column = (col, columnLevel) -> {
						// doneCol keys on the full block position, so a block reached twice is
						// recorded once. Once 1400 blocks are stored, every further call returns
						// at once.
						if (gPos.size() >= 1400
								|| !doneCol.add(col.asLong())) return;
						net.minecraft.world.level.block.state.BlockState st =
							columnLevel.getBlockState(col);
						if (st.isAir()) return;
						// The state is serialized to text, with its properties, so two states of
						// one block get separate palette entries.
						String spec = net.minecraft.commands.arguments.blocks
							.BlockStateParser.serialize(st);
						Integer idx = seen.get(spec);
						if (idx == null) { idx = pal.size(); pal.add(spec);
							seen.put(spec, idx); }
						gPos.add(col.asLong()); gIdx.add(idx);
					};
				int gMinX = Integer.MAX_VALUE, gMaxX = Integer.MIN_VALUE,
					gMinZ = Integer.MAX_VALUE, gMaxZ = Integer.MIN_VALUE;
				// anchors: each member's ring bounds, its marks and satellites
				java.util.List<BlockPos> anchors = new java.util.ArrayList<>();
				for (Roster.Member w : cl.members()) {
					// Each member reserves a square around its centre. For a ring radius of 3,
					// ceil(3 + 1.5) = 5 blocks either side, and the two-block margin below widens
					// it to 7.
					int pad = (int) Math.ceil(RitualEntity.ringRadius(
						Math.max(1, w.tier())) + 1.5);
					anchors.add(w.pos().offset(-pad, 0, -pad));
					anchors.add(w.pos().offset(pad, 0, pad));
					for (Roster.Mark mk : w.marks()) anchors.add(mk.pos());
					for (Roster.Satellite st : w.satellites()) anchors.add(st.pos());
				}
				// The scan box is the bounding square of all anchors, widened by 2 on each side.
				// With no anchors it stays empty and no columns are read.
				for (BlockPos a : anchors) {
					gMinX = Math.min(gMinX, a.getX() - 2);
					gMaxX = Math.max(gMaxX, a.getX() + 2);
					gMinZ = Math.min(gMinZ, a.getZ() - 2);
					gMaxZ = Math.max(gMaxZ, a.getZ() + 2);
				}
				BlockPos.MutableBlockPos mut = new BlockPos.MutableBlockPos();
				outer:
				for (int x = gMinX; x <= gMaxX; x++)
					for (int z = gMinZ; z <= gMaxZ; z++) {
						// the nearest anchor sets the column's height
						int best = Integer.MAX_VALUE, ay = m.blockPosition().getY();
						for (BlockPos a : anchors) {
							int dd = (a.getX() - x) * (a.getX() - x)
								+ (a.getZ() - z) * (a.getZ() - z);
							if (dd < best) { best = dd; ay = a.getY(); }
						}
						// that height and four blocks beneath it
						for (int dy : new int[] {0, -1, -2, -3, -4}) {
							mut.set(x, ay + dy, z);
							net.minecraft.world.level.block.state.BlockState bs =
								lvl.getBlockState(mut);
							// Air and liquids are skipped and the scan goes deeper. Chalk dust is
							// skipped too, so the ground beneath it is still found.
							if (bs.isAir()
									|| bs.getBlock() instanceof net.minecraft.world
										.level.block.LiquidBlock) continue;
							// chalk is drawn by the marks, not as ground
							if (bs.getBlock() instanceof com.melvinia.block
									.ChalkDustBlock) continue;
							column.accept(mut.immutable(), lvl);
							// the first solid block ends the column
							if (bs.isSolidRender()) break;
						}
						// Leaves both loops once the cap is reached, so the columns left over are
						// never read.
						if (gPos.size() >= 1400) break outer;
					}
				ListTag rec = new ListTag();
				for (String s : pal) rec.add(net.minecraft.nbt.StringTag.valueOf(s));
				r.put("gndPal", rec);
				r.putLongArray("gndPos", gPos.stream().mapToLong(Long::longValue)
					.toArray());
				r.putIntArray("gndIdx", gIdx.stream().mapToInt(Integer::intValue)
					.toArray());
			}
			// this ritual's satellites with their notation lines
			ListTag sats = new ListTag();
			// Only this ritual's own satellites get notation lines, not the whole cluster's.
			for (Roster.Satellite s : me.satellites()) {
				CompoundTag sc = new CompoundTag();
				sc.putLong("pos", s.pos().asLong());
				sc.putString("line", RitualEntity.notaLine(lvl, s.pos()));
				sats.add(sc);
			}
			r.put("sats", sats);
			// sub-rituals feeding this one
			ListTag subGuides = new ListTag();
			// Sub-rituals are this ritual's direct children in the roster.
			for (Roster.Member g : cl.childrenOf(m.getUUID())) {
				CompoundTag gc = new CompoundTag();
				gc.putInt("tier", g.tier());
				gc.putLong("pos", g.pos().asLong());
				subGuides.add(gc);
			}
			r.put("subs", subGuides);
			// the SETUP for the outer ring, or for the focused ring
			CompoundTag setup = new CompoundTag();
			RitualEntity host = m;
			// The setup ring is 1-based. Without a usable focus it is this ritual's outer ring.
			int outer = m.outerRing();
			if (focusArg != null && m.level() instanceof net.minecraft.server
					.level.ServerLevel lvl2) {
				RitualEntity c =
					RitualEntity.covering(lvl2, BlockPos.of(focusArg[0]));
				if (c != null && m.sharesClusterWith(c)) {
					host = c;
					// The focus ring is clamped to 1..ringCount of the covering ritual. Focus ring
					// 5 on a three-ring ritual gives 3, and focus 0 gives 1.
					outer = (int) Math.max(1,
						Math.min(focusArg[1], Math.max(1, c.getRingCount())));
				}
			}
			setup.putInt("ring", outer);
			setup.putLong("ringPos", host.blockPosition().asLong());
			// one row per ring of every live member: {ritual, ring, member pos}
			List<Object[]> rows = new ArrayList<>();
			if (m.level()
					instanceof net.minecraft.server.level.ServerLevel wlvl)
				for (Roster.Member w : cl.members()) {
					// Unloaded or dead members contribute no rows, so their rings never count as
					// using a mark.
					if (!(wlvl.getEntity(w.id())
							instanceof RitualEntity wr) || !wr.isAlive())
						continue;
					// A member with zero rings still gets one row, for ring 1.
					for (int rg = 1; rg <= Math.max(1,
							wr.getRingCount()); rg++)
						rows.add(new Object[] {wr, rg, w.pos().asLong()});
				}
			ListTag marks = new ListTag();
			// the ritual's own centre column
			CompoundTag nuc = new CompoundTag();
			// The centre column uses Long.MIN_VALUE both as its pos and as the lookup key. As kind
			// 0, it counts only for rings whose squaresOn set holds that same value.
			nuc.putLong("pos", Long.MIN_VALUE);
			nuc.putByte("k", (byte) 0);
			nuc.putBoolean("mid", true);
			useRows(nuc, rows, Long.MIN_VALUE, 0);
			marks.add(nuc);
			java.util.Set<Long> markDone = new java.util.HashSet<>();
			for (Roster.Member w : cl.members()) {
				for (Roster.Satellite s : w.satellites()) {
					CompoundTag e = new CompoundTag();
					e.putLong("pos", s.pos().asLong());
					net.minecraft.world.item.ItemStack mh = s.held();
					// A live mark entity overrides the roster's held stack and adds its number and
					// stock.
					if (lvl.getBlockEntity(s.pos()) instanceof MarkBlockEntity mbm) {
						mh = mbm.identity();
						mbm.ensureNumber(lvl);
						e.putInt("no", mbm.number());
						e.putInt("chg", mbm.stock());
						if (mbm.isGlyph() && !mbm.act().isEmpty())
							e.put("stackA", NbtBridge.saveStack(
								lvl.registryAccess(), mbm.act()));
					}
					// kind: glyph 2, square chalk 0, other chalk 1
					int kind = s.isGlyph() ? 2
						: ChalkDustBlock.shapeOf(lvl.getBlockState(s.pos()))
							== ChalkDustBlock.Pattern.SQUARE ? 0 : 1;
					e.putByte("k", (byte) kind);
					useRows(e, rows, s.pos().asLong(), kind);
					if (!mh.isEmpty())
						e.put("stack", NbtBridge.saveStack(
							lvl.registryAccess(), mh));
					BlockState bs = lvl.getBlockState(s.pos());
					e.putByte("dye", (byte) (bs.hasProperty(
						com.melvinia.block.ChalkDustBlock.COLOR)
						? bs.getValue(com.melvinia.block
							.ChalkDustBlock.COLOR).getId() : 0));
					// The flags are read only when the block has the property, so non-chalk
					// satellites report false and dye 0.
					e.putBoolean("off",
						com.melvinia.block.ChalkDustBlock.dormant(bs));
					e.putBoolean("sig", bs.hasProperty(
						com.melvinia.block.ChalkDustBlock.POWERED)
						&& bs.getValue(com.melvinia.block
							.ChalkDustBlock.POWERED));
					e.putBoolean("stl", bs.hasProperty(
						com.melvinia.block.ChalkDustBlock.STILLED)
						&& bs.getValue(com.melvinia.block
							.ChalkDustBlock.STILLED));
					// markDone is shared across all members, so a square mark listed once as a
					// satellite is not listed again below by any member.
					markDone.add(s.pos().asLong());
					marks.add(e);
				}
				// square marks not already listed as satellites
				for (Roster.Mark mk : w.marks()) {
					BlockState bs1 = lvl.getBlockState(mk.pos());
					// Only square chalk marks are added here. Other roster marks that are not
					// satellites are left out of the setup.
					if (com.melvinia.block.ChalkDustBlock
							.shapeOf(bs1)
						!= com.melvinia.block.ChalkDustBlock
							.Pattern.SQUARE
						|| markDone.contains(mk.pos().asLong()))
						continue;
					CompoundTag mc = new CompoundTag();
					mc.putLong("pos", mk.pos().asLong());
					if (lvl.getBlockEntity(mk.pos()) instanceof MarkBlockEntity mbd) {
						mbd.ensureNumber(lvl);
						mc.putInt("no", mbd.number());
					}
					mc.putByte("k", (byte) 0);
					useRows(mc, rows, mk.pos().asLong(), 0);
					mc.putByte("dye", (byte) bs1.getValue(
						com.melvinia.block.ChalkDustBlock.COLOR)
						.getId());
					mc.putBoolean("off",
						com.melvinia.block.ChalkDustBlock.dormant(bs1));
					mc.putBoolean("sig", bs1.getValue(
						com.melvinia.block.ChalkDustBlock.POWERED));
					mc.putBoolean("stl", bs1.getValue(
						com.melvinia.block.ChalkDustBlock.STILLED));
					if (lvl.getBlockEntity(mk.pos()) instanceof MarkBlockEntity mbk
						&& !mbk.identity().isEmpty())
						mc.put("stack", NbtBridge.saveStack(lvl.registryAccess(),
							mbk.identity()));
					marks.add(mc);
				}
			}
			setup.put("marks", marks);
			// the ring's wiring sets, when known
			RingWiring wr = host.peekWiring(outer);
			if (wr != null) {
				setup.putLongArray("sqOn", wr.squaresOn.stream()
					.mapToLong(Long::longValue).toArray());
				setup.putLongArray("ciOff", wr.circlesOff.stream()
					.mapToLong(Long::longValue).toArray());
				setup.putLongArray("gpOff", wr.passiveOff.stream()
					.mapToLong(Long::longValue).toArray());
				setup.putLongArray("gaOn", wr.activeOn.stream()
					.mapToLong(Long::longValue).toArray());
			}
			r.put("setup", setup);
		}
		return r;
	}
}
