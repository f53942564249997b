/*
 * Pairs a ResolveInfo with a float weight so candidates sort by weight, heaviest first. Equality
 * and hash use only the weight's bits, so two entries with equal weights but different ResolveInfo
 * count as equal.
 */
package dalneNia.bangladesh.playback;

import android.content.pm.ResolveInfo;

import java.math.BigDecimal;

public final class WeightedResolveInfo implements Comparable {
	final ChooserHistoryModel owner;
	public final ResolveInfo resolveInfo;
	public float weight;

	public WeightedResolveInfo(ChooserHistoryModel owner,
			ResolveInfo resolveInfo) {
		this.owner = owner;
		this.resolveInfo = resolveInfo;
	}

	@Override
	public int compareTo(Object obj) {
		// For non-negative weights the bit patterns rise with the value, so other minus this puts
		// larger weights first; with this at 1.0 and other at 2.0 the result is positive and this
		// sorts after.
		return Float.floatToIntBits(((WeightedResolveInfo) obj).weight)
				- Float.floatToIntBits(weight);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		WeightedResolveInfo other = (WeightedResolveInfo) obj;
		if (Float.floatToIntBits(weight) != Float.floatToIntBits(other.weight)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int prime = 31;
		int result = 1;
		result = prime * result + Float.floatToIntBits(weight);
		return result;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append("resolveInfo:").append(resolveInfo.toString());
		// BigDecimal prints the float's exact binary value in full, so 0.1 shows as a long
		// expansion rather than 0.1.
		sb.append("; weight:").append(new BigDecimal(weight));
		sb.append("]");
		return sb.toString();
	}

}
