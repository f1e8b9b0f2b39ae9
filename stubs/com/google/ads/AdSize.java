/*
 * Offers only the smart banner size.
 */
package com.google.ads;

/**
 * Stand-in for the AdMob banner size (outside code, not served here): only the size the app uses.
 */
public final class AdSize {

	public static final AdSize SMART_BANNER = new AdSize(-1, 50);

	final int width;
	final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
