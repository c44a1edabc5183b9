package com.telvizo.variantrepository;

/**
 * Rappresents a variant location.
 * The chromosome is rappresented with a String (without "chr").
 * The start and stop positions use -1 for unkwown.
 * Both coordinates are included in <q>position</q>, i.e. 7:91346989-120679142
 *
 */
public class VariantLocation implements Comparable<VariantLocation> {

	/**
	 * Natural order compares chrom as text, then start, then stop, so "10" sorts before "2" and
	 * unknown (-1) coordinates sort before known ones.
	 */
	String chrom;//!< chromosome
	int start;	//!< Variant start position
	int stop;	//!< Variant stop position

	public VariantLocation() {
		chrom = "";
		start = -1;
		stop  = -1;
	}
	
	public VariantLocation(String ch,int start,int stop) {
		int beginIndex = 0;
		if (ch.startsWith("chr")) {
			beginIndex += 3;
		}
		chrom = ch.substring(beginIndex);
		this.start = start;
		this.stop = stop;
	}

	/**
	 * Split a String to chrom start stop
	 * @param position The chromosome position like 17:12345-12345
	 */
	public VariantLocation(String position) {
		// Coordinates stay -1 unless parsed. Without a colon, the whole string becomes chrom,
		// including any "chr" prefix.
		start = stop = -1;
		int idx_colon = position.indexOf(':');
		if (idx_colon < 0) {
			chrom = position;
			return;
		}
		
		int beginIndex = 0;
		if (position.startsWith("chr")) {
			beginIndex += 3;
		}
		chrom = position.substring(beginIndex,idx_colon);
		// The dash is searched only after the colon, so "17:12345" leaves stop at -1. Non-numeric
		// coordinates throw NumberFormatException.
		int idx_dash = position.indexOf('-', idx_colon+1);
		if (idx_dash < 0) {
			start = Integer.parseInt(position.substring(idx_colon+1));
		} else {
			start = Integer.parseInt(position.substring(idx_colon+1,idx_dash));
			stop = Integer.parseInt(position.substring(idx_dash+1));
		}
	}

	/**
	 * Recreate a chromosome position string in "chrom:start-stop" format
	 */
	@Override
	public String toString() {
		// Unknown parts are dropped, so the result parses back to the same location with the
		// String constructor.
		if (start < 0) {
			return chrom;
		}
		
		if (stop < 0) {
			return chrom + ":" + start;
		}
		
		return chrom + ":" + start + "-" + stop;
	}
	
	/**
	 * Return the lower bound expressed as a chr abd an interval
	 * @return VariantLocation
	 */
	public VariantLocation getRangeLowerBound() {
		// An unknown or zero start falls back to 1, so "7" gives 7:1-2.
		int position = 0 < this.start ? this.start : 1;
		return new VariantLocation(chrom,position,position+1);
	}
	
	/**
	 * Return the higher bound expressed as a chr abd an interval
	 * @return VariantLocation
	 */
	public VariantLocation getRangeHigherBound() {
		// Uses stop+1 if known, else start+1, else Integer.MAX_VALUE-1. This keeps position+1 within
		// int when both coordinates are unknown. For example, 7:100 gives 7:101-102.
		int position = 0 < this.start ? this.start : Integer.MAX_VALUE-2;
		position = 0 < this.stop ? this.stop + 1 : position + 1;
		return new VariantLocation(chrom,position,position+1);
	}
	
	/**
	 * Compare two chromosome position
	 */
	@Override
	public int compareTo(VariantLocation a) {
		if (!this.chrom.equals(a.chrom)) {
			return this.chrom.compareTo(a.chrom);
		}
		if (this.start != a.start) {
			return this.start - a.start;
		}
		return this.stop - a.stop;
	}

	/**
	 * Calculate the distance between two position on the same chromosome
	 * @param   position
	 * @return  the distance between two variants
	 */
	public int distanceTo(VariantLocation position) {
		if (null == position || !this.chrom.equals(position.chrom)) {
			return Integer.MAX_VALUE;
		}

		// Equal starts count as 0, even when both are unknown. Overlap also gives 0. Otherwise the
		// result is the gap from one stop to the other start, so 7:100 against 7:50-80 gives 20.
		if (this.start == position.start) {
			return 0;
		}
		if (0 > this.start) {
			return position.start;
		}
		if (0 > position.start) {
			return this.start;
		}
		if (this.start > position.start) {
			if (this.start <= position.stop) {
				return 0;
			}
			if (0 <= position.stop) {
				return this.start - position.stop;
			} else {
				return this.start - position.start;
			}
		}
		// this.start < position.start
		if (position.start <= this.stop) {
			return 0;
		}
		if (0 <= this.stop) {
			return position.start - this.stop;
		}
		return position.start - this.start;
	}
}
