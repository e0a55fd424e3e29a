public final class Base62Encoder {
	/**
	 * Digits run 0-9, then A-Z, then a-z; 61 gives "z", and 62 gives "10".
	 */
	public static String encode(long value) {
		byte[] buffer = new byte[200];
		int length = 0;

		while(true) {
			byte digit;
			long remainder;
			// Digits map to 0-9, then A-Z, then a-z
			if((remainder = value % 62L) >= 10L && remainder < 36L) {
				digit = (byte)(remainder - 10L + 65L);
			} else if(remainder >= 36L && remainder < 62L) {
				digit = (byte)(remainder - 36L + 97L);
			} else {
				digit = (byte)(remainder + 48L);
			}

			buffer[length++] = digit;
			// Stops after the most significant digit, so 0 still yields "0".
			if(value < 62L) {
				return new String(reverseNonZero(buffer));
			}

			value = (value - remainder) / 62L;
		}
	}

	// Reverses the buffer and keeps as many trailing bytes as there are positive bytes
	private static byte[] reverseNonZero(byte[] source) {
		byte[] reversed = new byte[source.length];
		int count = 0;

		for(int i = 0; i < source.length; ++i) {
			byte current;
			if((current = source[i]) > 0) {
				++count;
			}

			reversed[source.length - i - 1] = current;
		}

		byte[] result = new byte[count];

		for(int i = 0; i < count; ++i) {
			result[i] = reversed[reversed.length - count + i];
		}

		return result;
	}
}
