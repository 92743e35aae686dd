/*
 * Recolors sprite palettes by hue and lets keys pick the hues. A palette is a byte array of RGB
 * triples, and recolorPalette either copies a stored base palette or rewrites fixed ranges of
 * entries through setHue, which converts each entry to HSL, replaces the hue and converts back.
 * All color math is 12-bit fixed point, where 4096 is 1.0, 1044480 is 255.0 and 1474560 is 360
 * degrees. Key releases move index over three items and cycle the chosen item's entry in the
 * static hueChoices among the six HUES, marking dirty on hue changes.
 */
package userapp;

import vallevel.ImageCanvas;
import vallevel.ResourceManager;

class ImageRenderer extends GameState {
	private static final int HUE_COUNT = 6;

	int index = 0;

	private static final int ITEM_COUNT = 3;

	// Hues in degrees, in 12-bit fixed point
	static int[] HUES = { 0 << 12, 210 << 12, 33 << 12, 280 << 12, 65 << 12,
			119 << 12 };

	/**
	 * Shared by every instance and read by recolorPalette. Entries index HUES, so each stays in
	 * 0..5.
	 */
	static int[] hueChoices = new int[ITEM_COUNT];

	boolean dirty = true;

	public ImageRenderer() {
	}

	public void init(BattleScreen screen) {
		super.init(screen);
	}

	public void release() {
		owner = null;
	}

	public boolean isDone() {
		return false;
	}

	public void onUpdate(int delta) {
	}

	public void onKeyPressed(int keyCode) {
	}

	public void onKeyReleased(int keyCode) {
		
		switch (keyCode) {
		case -4:
		case 54:
			// Choices wrap both ways, so right from 5 returns to 0 and left from 0 goes to 5.
			// Moving the index does not set dirty.
			hueChoices[index]++;
			if (hueChoices[index] >= HUE_COUNT)
				hueChoices[index] = 0;
			dirty = true;
			break;
		case -3:
		case 52:
			hueChoices[index]--;
			if (hueChoices[index] < 0)
				hueChoices[index] = HUE_COUNT - 1;
			dirty = true;
			break;
		case -2:
		case 56:
			index++;
			if (index >= ITEM_COUNT)
				index = 0;
			break;
		case -1:
		case 50:
			index--;
			if (index < 0)
				index = ITEM_COUNT - 1;
			break;
		default: {
		}
		}
		

	}

	public void render(ImageCanvas g) {
	}

	public static void recolorPalette(byte[] palette, int start, int len,
			int paletteNum, int paletteId) {
		// Offsets count in bytes, three per entry. With id 2 or 3, boots are entries 10-12, mask
		// 13-17 and body 18-23, and blackHues zeroes all 14 entries from 10.
		if (paletteId == 0) {
			// Replace the whole range with the stored palette
			byte[] basePalette = null;
			basePalette = ResourceManager.readBytes(70);
			for (int x = 0; x < len; x++) {
				palette[start + x] = basePalette[x];
			}
			return;
		}

		else if (paletteId == 1) {
			setHue(palette, start, len, HUES[hueChoices[0]]);
		} else if (paletteId == 2) {
			setHue(palette, (start) + (13 * 3), 5 * 3,
					HUES[UpgradeStore.maskHue]);
			setHue(palette, (start) + (10 * 3), 3 * 3,
					HUES[UpgradeStore.bootsHue]);
			setHue(palette, (start) + (18 * 3), 6 * 3,
					HUES[UpgradeStore.bodyHue]);
		} else if (paletteId == 3) {
			if (GameSave.blackHues)
				clearPixels(palette, (start) + (10 * 3), 14 * 3);
			else {
				setHue(palette, (start) + (18 * 3), 6 * 3,
						HUES[GameSave.bodyHue]);
				setHue(palette, (start) + (13 * 3), 5 * 3,
						HUES[GameSave.maskHue]);
				setHue(palette, (start) + (10 * 3), 3 * 3,
						HUES[GameSave.bootsHue]);
			}
		}
		
	}

	static void rgbToHsl(int[] rgb, int[] hsl) {
		int max, min;

		min = minOf3(rgb[0], rgb[1], rgb[2]);
		max = maxOf3(rgb[0], rgb[1], rgb[2]);

		// Luminance (hsl[2])
		hsl[2] = (min + max) >> 1;

		// Saturation (hsl[1])
		if (min == max) {
			// No Saturation, so no Hue, either
			hsl[1] = 0;
			hsl[0] = 0; // Really undefined. 0 is convention.
			return;
		} else if (hsl[2] < 2048) { // 0.5 in fixed point
			hsl[1] = FixedMath.divide(max - min, max + min);
		} else {
			hsl[1] = FixedMath.divide(max - min, 8192
					- (max) - (min));
		}

		// Hue (hsl[0])
		if (rgb[0] == max) {
			// Red-max hues fall within -1..1 sectors, so they can come out negative. For example,
			// (1, 0, 0.5) gives -0.5 sectors, or -30 degrees, and callers wrap or overwrite it.
			hsl[0] = FixedMath.divide(rgb[1] - rgb[2], max - min);
		} else if (rgb[1] == max) {
			hsl[0] = 8192 + FixedMath.divide(rgb[2] - rgb[0], max - min);
		} else {
			hsl[0] = 16384 + FixedMath.divide(rgb[0] - rgb[1], max - min);
		}
		
		// Scale the hue sector (0..6) to degrees
		hsl[0] = FixedMath.multiply(hsl[0], 245760);
	}

	private static final int interpolateHue(final int bot, final int top,
			int h) {
		// The wrap brings h into 0..1. The branches follow the standard HSL helper: rising over
		// the first sixth, top up to one half, falling until two thirds, and bot after that.
		if (h < 0)
			h += 4096;
		if (h > 4096)
			h -= 4096;
		if (FixedMath.multiply(24576, h) < 4096)
			return bot
					+ FixedMath.multiply(FixedMath.multiply(top - bot,
							24576), h);
		if (FixedMath.multiply(8192, h) < 4096)
			return top;
		if (FixedMath.multiply(12288, h) < 8192)
			return bot
					+ FixedMath.multiply(top - bot, 16384
							- FixedMath.multiply(h, 24576));
		return bot;
	}

	static void hslToRgb(int[] hsl, int[] rgb) {
		int m1, m2;

		// check for simple gray
		if (hsl[1] == 0) {
			// Zero saturation yields gray, so setHue leaves gray entries unchanged whatever the
			// new hue.
			rgb[0] = hsl[2];
			rgb[1] = hsl[2];
			rgb[2] = hsl[2];
			return;
		}

		// compute some intermediate values
		
		// If lightness < 0.5
		if (hsl[2] < 2048) {
			m2 = FixedMath.multiply(hsl[2], 4096 + hsl[1]);
		} else {
			m2 = hsl[2] + hsl[1] - FixedMath.multiply(hsl[2], hsl[1]);
		}
		m1 = FixedMath.multiply(8192, hsl[2]) - m2;

		// Hue from degrees to the 0..1 range
		int hVar = FixedMath.divide(hsl[0], 1474560);

		// 1365 is one third in fixed point
		rgb[0] = interpolateHue(m1, m2, (hVar + 1365));
		// Example: pure red with its hue set to 210 gives m1 0, m2 1 and hVar about 0.583. So red
		// is 0, green 0.5 (4 - 3.5) and blue 1, which setHue stores as 0, about 127 and 255.
		rgb[1] = interpolateHue(m1, m2, (hVar));
		rgb[2] = interpolateHue(m1, m2, (hVar - 1365));
	}

	static void setHue(byte[] palette, int start, int len, int newHue) {
		try {
		for (int i = 0; i < len; i += 3) {
			int[] rgb = { 0, 0, 0 };

			// Read RGB values from palette
			rgb[0] = palette[start + i + 0];
			rgb[1] = palette[start + i + 1];
			rgb[2] = palette[start + i + 2];

			// Java bytes are signed, so values above 127 read as negative. Adding 256 restores
			// 0..255, e.g. -1 becomes 255.
			if (rgb[0] < 0) rgb[0]+=256;
			if (rgb[1] < 0) rgb[1]+=256;
			if (rgb[2] < 0) rgb[2]+=256;
			
			// Convert from 8-bit palette values to the fixed-point 0..1 range
			rgb[0] = FixedMath.divide(FixedMath.toFixed(rgb[0]), 1044480);
			rgb[1] = FixedMath.divide(FixedMath.toFixed(rgb[1]), 1044480);
			rgb[2] = FixedMath.divide(FixedMath.toFixed(rgb[2]), 1044480);

			int[] hsl = { 0, 0, 0 };
			rgbToHsl(rgb, hsl);

			// Replace the hue, wrapping at 360 degrees
			hsl[0] = (newHue);
			if (hsl[0] < 0)
				hsl[0] += 1474560;
			if (hsl[0] > 1474560)
				hsl[0] -= 1474560;

			hslToRgb(hsl, rgb);

			// Store RGB values back into palette
			palette[start + i + 0] = (byte) FixedMath.toInt(FixedMath.multiply(1044480, rgb[0]));
			palette[start + i + 1] = (byte) FixedMath.toInt(FixedMath.multiply(1044480, rgb[1]));
			palette[start + i + 2] = (byte) FixedMath.toInt(FixedMath.multiply(1044480, rgb[2]));

		}
		} catch (RuntimeException e) {
			// A runtime error, such as an index past the array, stops the loop, and entries
			// already rewritten keep their new colors.
			e.printStackTrace();
		}
	}

	static void shiftHue(byte[] palette, int start, int len, int hueShift) {
		try {
		for (int i = 0; i < len; i += 3) {
			int[] rgb = { 0, 0, 0 };

			// Read RGB values from palette
			// RGB values are stored as 3 byte groups, with RGB
			rgb[0] = palette[start + i + 0];
			rgb[1] = palette[start + i + 1];
			rgb[2] = palette[start + i + 2];
			if (rgb[0] < 0) rgb[0]+=256;
			if (rgb[1] < 0) rgb[1]+=256;
			if (rgb[2] < 0) rgb[2]+=256;

			// Convert from 8-bit palette values to the fixed-point 0..1 range
			rgb[0] = FixedMath.divide(FixedMath.toFixed(rgb[0]), 1044480);
			rgb[1] = FixedMath.divide(FixedMath.toFixed(rgb[1]), 1044480);
			rgb[2] = FixedMath.divide(FixedMath.toFixed(rgb[2]), 1044480);

			int[] hsl = { 0, 0, 0 };
			rgbToHsl(rgb, hsl);

			// Rotate the hue, wrapping at 360 degrees
			hsl[0] += hueShift;
			// Only one turn is added or removed, so the result lands in range only for shifts
			// within 360 degrees either way. For example, 300 + 90 = 390 wraps to 30.
			if (hsl[0] < 0)
				hsl[0] += 1474560;
			if (hsl[0] > 1474560)
				hsl[0] -= 1474560;

			hslToRgb(hsl, rgb);

			// Store RGB values back into palette
			palette[start + i + 0] = (byte) FixedMath.toInt(FixedMath.multiply(1044480, rgb[0]));
			palette[start + i + 1] = (byte) FixedMath.toInt(FixedMath.multiply(1044480, rgb[1]));
			palette[start + i + 2] = (byte) FixedMath.toInt(FixedMath.multiply(1044480, rgb[2]));

		}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	static void clearPixels(byte[] palette, int start, int len) {
		try {
			for (int i = 0; i < len; i += 3) {
				// Store RGB values back into palette
				palette[start + i + 0] = 0;
				palette[start + i + 1] = 0;
				palette[start + i + 2] = 0;

			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	private static final int minOf3(int x, int y, int z) {
		int temp = x < y ? x : y;
		return temp < z ? temp : z;
	}

	private static final int maxOf3(int x, int y, int z) {
		int temp = x > y ? x : y;
		return temp > z ? temp : z;
	}

}
