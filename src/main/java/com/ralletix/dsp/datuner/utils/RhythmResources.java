/*
 * Maps a metronome sound to a string resource id, and a beat number together with a note value to
 * a rhythm drawable resource id. Both lookups are stateless switches, and any combination they do
 * not list throws a RuntimeException instead of returning a fallback id.
 */
package com.ralletix.dsp.datuner.utils;

import com.cyrolin.dsp.datuna.R;

/** Lookup table for rhythm drawables and metronome sound names */
public class RhythmResources
{
	/** Number of the beat to draw */
	public enum BeatNumber
	{
		/**
		 * Fifteen beats; every note value below has a drawable for each one, whose suffix is the
		 * beat's position counted from 1.
		 */
		ONE, TWO, THREE, FOUR,
		FIVE, SIX, SEVEN, EIGHT,
		NINE, TEN, ELEVEN, TWELVE,
		THIRTEEN, FOURTEEN, FIFTEEN,
	}

	public enum BeatAccent
	{
		NONE,
		REGULAR,
		ACCENT
	}

	public enum MetronomeSound
	{
		/**
		 * The only constant; adding another also needs a case in getSoundName, or that method
		 * throws for it.
		 */
		KICK;
	}

	/**
	 * Returns a string resource id, not the text, so a Context is needed to resolve it. A null
	 * sound throws NullPointerException from the switch before the default branch is reached.
	 */
	public static int getSoundName(MetronomeSound sound)
	{
		switch (sound)
		{
			case KICK:
				return R.string.metronome_sound_kick;
			default:
				throw new RuntimeException("Unknown sound " + sound.toString());
		}
	}

	/**
	 * The outer switch picks the drawable set by note value and accepts only 1, 2, 4 and 8; the
	 * inner switch picks the beat within that set. For example, note 4 with SEVEN returns
	 * ic_4_rhythm_7, while note 3 or 16 reaches the outer default and throws.
	 */
	public static int getRhythmDrawable(BeatNumber number, int note)
	{
		switch (note)
		{
			case 1:
				switch (number)
				{
					case ONE:
						return R.drawable.ic_1_rhythm_1;
					case TWO:
						return R.drawable.ic_1_rhythm_2;
					case THREE:
						return R.drawable.ic_1_rhythm_3;
					case FOUR:
						return R.drawable.ic_1_rhythm_4;
					case FIVE:
						return R.drawable.ic_1_rhythm_5;
					case SIX:
						return R.drawable.ic_1_rhythm_6;
					case SEVEN:
						return R.drawable.ic_1_rhythm_7;
					case EIGHT:
						return R.drawable.ic_1_rhythm_8;
					case NINE:
						return R.drawable.ic_1_rhythm_9;
					case TEN:
						return R.drawable.ic_1_rhythm_10;
					case ELEVEN:
						return R.drawable.ic_1_rhythm_11;
					case TWELVE:
						return R.drawable.ic_1_rhythm_12;
					case THIRTEEN:
						return R.drawable.ic_1_rhythm_13;
					case FOURTEEN:
						return R.drawable.ic_1_rhythm_14;
					case FIFTEEN:
						return R.drawable.ic_1_rhythm_15;
					default:
						// Unreachable while BeatNumber has only these fifteen constants; a null
						// number throws NullPointerException from the switch instead.
						throw new RuntimeException("Unknown Rhythm " + number.toString());
				}
			// No break is needed between note cases, because every inner branch returns or throws.
			case 2:
				switch (number)
				{
					case ONE:
						return R.drawable.ic_2_rhythm_1;
					case TWO:
						return R.drawable.ic_2_rhythm_2;
					case THREE:
						return R.drawable.ic_2_rhythm_3;
					case FOUR:
						return R.drawable.ic_2_rhythm_4;
					case FIVE:
						return R.drawable.ic_2_rhythm_5;
					case SIX:
						return R.drawable.ic_2_rhythm_6;
					case SEVEN:
						return R.drawable.ic_2_rhythm_7;
					case EIGHT:
						return R.drawable.ic_2_rhythm_8;
					case NINE:
						return R.drawable.ic_2_rhythm_9;
					case TEN:
						return R.drawable.ic_2_rhythm_10;
					case ELEVEN:
						return R.drawable.ic_2_rhythm_11;
					case TWELVE:
						return R.drawable.ic_2_rhythm_12;
					case THIRTEEN:
						return R.drawable.ic_2_rhythm_13;
					case FOURTEEN:
						return R.drawable.ic_2_rhythm_14;
					case FIFTEEN:
						return R.drawable.ic_2_rhythm_15;
					default:
						throw new RuntimeException("Unknown Rhythm " + number.toString());
				}
			case 4:
				switch (number)
				{
					case ONE:
						return R.drawable.ic_4_rhythm_1;
					case TWO:
						return R.drawable.ic_4_rhythm_2;
					case THREE:
						return R.drawable.ic_4_rhythm_3;
					case FOUR:
						return R.drawable.ic_4_rhythm_4;
					case FIVE:
						return R.drawable.ic_4_rhythm_5;
					case SIX:
						return R.drawable.ic_4_rhythm_6;
					case SEVEN:
						return R.drawable.ic_4_rhythm_7;
					case EIGHT:
						return R.drawable.ic_4_rhythm_8;
					case NINE:
						return R.drawable.ic_4_rhythm_9;
					case TEN:
						return R.drawable.ic_4_rhythm_10;
					case ELEVEN:
						return R.drawable.ic_4_rhythm_11;
					case TWELVE:
						return R.drawable.ic_4_rhythm_12;
					case THIRTEEN:
						return R.drawable.ic_4_rhythm_13;
					case FOURTEEN:
						return R.drawable.ic_4_rhythm_14;
					case FIFTEEN:
						return R.drawable.ic_4_rhythm_15;
					default:
						throw new RuntimeException("Unknown Rhythm " + number.toString());
				}
			case 8:
				switch (number)
				{
					case ONE:
						return R.drawable.ic_8_rhythm_1;
					case TWO:
						return R.drawable.ic_8_rhythm_2;
					case THREE:
						return R.drawable.ic_8_rhythm_3;
					case FOUR:
						return R.drawable.ic_8_rhythm_4;
					case FIVE:
						return R.drawable.ic_8_rhythm_5;
					case SIX:
						return R.drawable.ic_8_rhythm_6;
					case SEVEN:
						return R.drawable.ic_8_rhythm_7;
					case EIGHT:
						return R.drawable.ic_8_rhythm_8;
					case NINE:
						return R.drawable.ic_8_rhythm_9;
					case TEN:
						return R.drawable.ic_8_rhythm_10;
					case ELEVEN:
						return R.drawable.ic_8_rhythm_11;
					case TWELVE:
						return R.drawable.ic_8_rhythm_12;
					case THIRTEEN:
						return R.drawable.ic_8_rhythm_13;
					case FOURTEEN:
						return R.drawable.ic_8_rhythm_14;
					case FIFTEEN:
						return R.drawable.ic_8_rhythm_15;
					default:
						throw new RuntimeException("Unknown Rhythm " + number.toString());
				}
				// Any note value other than 1, 2, 4 or 8 lands here, including 0 and negative
				// values.
				default:
					throw new RuntimeException("Unknown Note " + note);
		}
	}
}
