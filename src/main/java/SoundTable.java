/**
 * The priority of each of the 29 sounds: of two requests in one frame, the lower value plays.
 * The load scripts fill in each sound's value as they load it.
 */
final class SoundTable {
	/**
	 * Indexed by sound number 0 to 28; each value is 0 until its load script sets it.
	 */
	static int[] priorities = new int[29];
}
