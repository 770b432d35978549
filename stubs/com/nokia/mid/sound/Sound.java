/* Stand-in for the Nokia UI API's tone player (a device, served by no registry): keeps the tune and plays nothing. */
package com.nokia.mid.sound;

public class Sound {
	public static final int FORMAT_TONE = 1;

	public Sound(final byte[] data, final int type) {
	}

	/**
	 * Plays nothing, unlike Nokia's Sound.
	 */
	public void play(final int loop) {
	}

	public void stop() {
	}
}
