/*
 * Holds a low and a high TimeOfDay and combines them with a second pair, where a default bound in
 * the first pair is filled in from the fallback pair. The pair round-trips as text: toString
 * writes "low,high" and the String constructor splits that same form back.
 */
package org.telbelor.greenpower;

public final class BoundPair {
	
	TimeOfDay low;
	TimeOfDay high;
	
	/**
	 * Expects a comma; without one the split yields a single element and reading s[1] throws
	 * ArrayIndexOutOfBoundsException. Text after a second comma is ignored.
	 */
	public BoundPair(String str) throws InvalidTimeException {
		String[] s = str.split(",");
		this.low = new TimeOfDay(s[0]);
		this.high = new TimeOfDay(s[1]);
	}
	
	public BoundPair(TimeOfDay low, TimeOfDay high) {
		this.low = low;
		this.high = high;
	}
	
	/**
	 * Each side comes from set1 unless it is default, in which case set2's value is shown, in
	 * parentheses when rootOff is set: a default set1 low gives "(low2) - high1", and reversed
	 * gives "high1 - (low2)".
	 */
	public static String formatRange(BoundPair set1, BoundPair set2, boolean reversed, boolean rootOff) {
		String lb = "";
		String rb = "";
		if(rootOff) {
			lb = "(";
			rb = ")";
		}
		
		String lowPart;
		if(set1.low.isDefault()) {
			lowPart = lb + set2.low.toString() + rb;
		} else {
			lowPart = set1.low.toString();
		}
		
		String highPart;
		if(set1.high.isDefault()) {
			highPart = lb + set2.high.toString() + rb;
		} else {
			highPart = set1.high.toString();
		}
		
		if(reversed) {
			return highPart + " - " + lowPart;
		}
		
		return lowPart + " - " + highPart;
	}
	
	public final TimeOfDay getLow() {
		return low;
	}
	
	/**
	 * Keeps this low bound unless it is the default, in which case the fallback's low bound is used.
	 */
	public final TimeOfDay mergeLow(BoundPair fallback) {
		if(this.low.isDefault()) {
			return fallback.low;
		} else {
			return this.low;
		}
	}

	public final TimeOfDay getHigh() {
		return high;
	}

	public final TimeOfDay mergeHigh(BoundPair fallback) {
		if(high.isDefault()) {
			return fallback.high;
		} else {
			return high;
		}
	}
	
	@Override
	public final String toString() {
		return low.toString() + "," + high.toString();
	}
}
