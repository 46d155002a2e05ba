package unnamed;

public final class MathUtil {
	private MathUtil() {
	}

	public static final boolean isMultiple(final int a, final int n) {
		// An n of 0 throws ArithmeticException.
		return a % n == 0;
	}

	public static final boolean isEvery(final int a, final int n) {
		return isMultiple(a, n);
	}

	public static final int abs(final int a) {
		// Integer.MIN_VALUE has no positive counterpart and stays negative.
		return a < 0 ? -a : a;
	}

	/**
	 * The next set bit of mask after prev, or -1 when there is none; start with prev = -1.
	 */
	public static final int nextBit(final int prev, final int mask) {
		// Scans bits prev + 1 to 31. Mask 0b1010 gives 1, then 3, then -1.
		for (int bit = prev + 1; bit < 32; ++bit) {
			if ((mask & 1 << bit) != 0) {
				return bit;
			}
		}
		return -1;
	}

	/**
	 * Mixes each channel from c1 (t = 0) to c2 (t = 1024, 22.10 fixed point).
	 */
	public static final int blendColor(final int c1, final int c2, final int t) {
		int result = 0;
		// Only the three low bytes are mixed, so alpha is dropped. 0x00 and 0xFF at t = 512 give
		// 0x7F.
		for (int shift = 0; shift < 24; shift += 8) {
			final int a = c1 >> shift & 0xFF;
			final int b = c2 >> shift & 0xFF;
			// The clamp keeps each channel in range when t lies outside 0 to 1024.
			result |= GameRandom.clamp(a + ((b - a) * t >> 10), 0, 255) << shift;
		}
		return result;
	}
}
