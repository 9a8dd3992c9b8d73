/*
 * Records one item's price, the rule and round that set it, and its route.
 */
package com.melvinia.numen.core;

/** One price entry. */
public record Entry(Rule rule, double value, double full, double base, int step, Route route)
{
	public enum Rule { WRITTEN, GEAR_FORMULA, MATERIAL, SIMILAR_GEAR, ADDING_UP, MADE, CONVERSION }
}
