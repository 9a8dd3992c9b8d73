package com.melvinia.numen.core;

import java.util.List;

/** The engine's answer: a price or a reason per item, plus the hint list. */
public final class PriceList
{
	/** A gear item whose written price is above what its recipe formula gives. */
	public record WrittenAboveCraft(int item, double written, double crafted) {}

	private final Graph graph;
	private final Entry[] entries;
	private final Refusal[] refusals;
	private final int steps;
	private final int passes;
	private final long millis;
	private final List<WrittenAboveCraft> writtenAboveCraft;

	PriceList(Graph graph, Entry[] entries, Refusal[] refusals, int steps, int passes, long millis,
	          List<WrittenAboveCraft> writtenAboveCraft)
	{
		this.graph = graph;
		this.entries = entries;
		this.refusals = refusals;
		this.steps = steps;
		this.passes = passes;
		this.millis = millis;
		// Copied, so later changes to the engine's hint list do not show here.
		this.writtenAboveCraft = List.copyOf(writtenAboveCraft);
	}

	public List<WrittenAboveCraft> writtenAboveCraft() { return writtenAboveCraft; }

	public Graph graph() { return graph; }

	/** Null for a negative item code (an id the graph does not know). */
	public Entry entry(int item)
	{
		// Codes of items() or more throw, as any array index does.
		return item < 0 ? null : entries[item];
	}

	public Refusal refusal(int item)
	{
		return item < 0 ? null : refusals[item];
	}

	/**
	 * Scans all entries on every call.
	 */
	public int priced()
	{
		int n = 0;
		for (Entry e : entries)
			if (e != null)
				n++;
		return n;
	}

	/**
	 * The last round step that priced or refused something, or 3 if none did.
	 */
	public int steps() { return steps; }
	public int passes() { return passes; }
	public long millis() { return millis; }
}
