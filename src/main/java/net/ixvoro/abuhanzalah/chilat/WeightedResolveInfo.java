/*
 * Pairs a resolved activity with a weight so that lists of them sort by weight, heaviest first;
 * equality and hashing use only the weight.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.pm.ResolveInfo;

import java.math.BigDecimal;

public final class WeightedResolveInfo implements Comparable {

	public final ResolveInfo resolveInfo;
	final ActivityHistory group;
	public float weight;

	public WeightedResolveInfo(ActivityHistory historyGroup, ResolveInfo info) {
		group = historyGroup;
		resolveInfo = info;
	}

	@Override
	public final int compareTo(final Object info) {
		// Items with the greater weight sort first.
		WeightedResolveInfo weighted = (WeightedResolveInfo)info;
		// For non-negative weights the raw float bits order the same way as the values: 2.0
		// (0x40000000) against 1.0 (0x3F800000) gives a negative result, so 2.0 sorts first.
		return Float.floatToIntBits(weighted.weight) - Float.floatToIntBits(weight);
	}

	@Override
	public final boolean equals(final Object obj) {
		if(this == obj)
			return true;
		if(obj == null)
			return false;
		if(this.getClass() != obj.getClass())
			return false;

		// group and resolveInfo are ignored, so any two items with the same weight are equal.
		if(Float.floatToIntBits(weight) != Float.floatToIntBits(((WeightedResolveInfo)obj).weight))
			return false;

		return true;
	}

	@Override
	public final int hashCode() {
		final int prime	= 31;
		int result	= 1;
		result	= prime * result + Float.floatToIntBits(weight);
		return result;
	}

	@Override
	public final String toString() {
		StringBuilder b = new StringBuilder();
		b.append("[");

		b.append("resolveInfo:");
		b.append(resolveInfo.toString());
		b.append("; weight:");
		// A BigDecimal built from the widened float prints its exact value, so 0.1f appears as
		// 0.100000001490116119384765625.
		b.append(new BigDecimal(weight));

		b.append("]");
		return b.toString();
	}
}
