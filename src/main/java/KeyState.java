/**
 * Tracks keys as bit masks, one bit per key from keyToBit; unknown keys map to 0. press sets the
 * key's pressed and held bits and makes it the current key. release sets its released bit, clears
 * its held bit and the current key, then calls latch. latch copies the live masks into the prev
 * fields and clears pressed and released. The queries read only the prev masks, so a key shows up
 * once latch has run. isPressed and isHeld also need the current key to be that bit or none.
 * isFireDown reads the released bit of key '5' (0x0020).
 */
public final class KeyState
{
	private static short heldBits = 0; // current frame held
	private static short pressedBits = 0; // current frame pressed
	private static short releasedBits = 0; // current frame released
	private static short prevHeld = 0; // previous frame held
	private static short prevPressed = 0; // previous frame pressed
	private static short prevReleased = 0; // previous frame released
	private static int currentKey = 0;
	static int[] pendingReleases = { -50, -50, -50 };

	private static int keyToBit(int key)
	{
		switch (key)
			{
			case 48: // '0'
				return 0x0001;

			case 49: // '1'
				return 0x0002;

			case 50: // '2'
				return 0x0004;

			case 51: // '3'
				return 0x0008;

			case 52: // '4'
				return 0x0010;

			case 53: // '5'
				return 0x0020;

			case 54: // '6'
				return 0x0040;

			case 55: // '7'
				return 0x0080;

			case 56: // '8'
				return 0x0100;

			case 57: // '9'
				return 0x0200;

			case -6:
				return 0x0400;

			case -7:
				return 0x0800;

			case -8:
				return 0x1000;

			case 42: // '*'
				return 0x2000;

			case 35: // '#'
				return 0x4000;

			default:
				return 0;
			}
	}

	public static final void latch()
	{
		prevPressed = pressedBits;
		prevHeld = heldBits;
		prevReleased = releasedBits;
		pressedBits = 0;
		releasedBits = 0;
	}

	public static final void reset()
	{
		pressedBits = 0;
		heldBits = 0;
		prevPressed = 0;
		prevHeld = 0;
		prevReleased = 0;
		currentKey = 0;
	}

	public static final boolean isDown(int bit)
	{
		return (prevPressed & bit) != 0;
	}

	public static final boolean isPressed(int bit)
	{
		return (prevPressed & bit) != 0 && (currentKey == bit || currentKey == 0);
	}

	public static final boolean isHeld(int bit)
	{
		return (prevHeld & bit) != 0 && (currentKey == bit || currentKey == 0);
	}

	public static final boolean isFireDown(int bit)
	{
		return (prevReleased & 0x0020) != 0;
	}

	public static final boolean wasHeld(int bit)
	{
		return (prevHeld & bit) != 0;
	}

	public static final void press(int key)
	{
		currentKey = keyToBit(key);
		pressedBits |= currentKey;
		heldBits |= currentKey;
	}

	public static final void release(int key)
	{
		int bit = keyToBit(key);
		releasedBits |= bit;
		heldBits &= ~bit;
		currentKey = 0;
		latch();
	}
}
