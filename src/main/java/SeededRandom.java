/**
* Seeded random generator - similar to java.util.Random
*/
class SeededRandom {

	/**
	* Members
	*/

	// seed
	private long seed;
	/**
	 * Same constants as java.util.Random, a 48-bit linear congruential generator.
	 */
	private final long multiplier=0x5DEECE66DL;
	private final long increment=0xBL;
	private final long mask=(1L<<48)-1;

	/**
	* Constructor
	*/
	SeededRandom() {
		this(System.currentTimeMillis());
	}

	SeededRandom(long newSeed) {
		super();
		setSeed(newSeed);
	}

	synchronized void setSeed(long newSeed) {
		// Scrambling by XOR matches java.util.Random, so equal seeds give equal sequences.
		seed=(newSeed ^ multiplier) & mask;
	}

	/**
	* Generate next
	*/
    protected synchronized int next(int bits) {
		long nextseed=(seed*multiplier+increment)&mask;
		seed=nextseed;
		// Returns the top bits of the 48-bit state; for 32 bits, bits 16..47.
		return (int) (nextseed >>> (48-bits));
	}

	/**
	* Generate next random integer
	*/
	int nextInt() {
		return next(32);
	}

}
