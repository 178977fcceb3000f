/**
 * Holds one static switch, enabled, which starts false.
 */
public abstract class Globals {
	public static boolean enabled = false;
}
