/*
 * Static helpers that cannot be instantiated. getTimeSeconds gives the current epoch time in whole
 * seconds, cast to int.
 */
package velverel;

public class SystemUtility {
	private SystemUtility() {
		// does nothing
	}

	public static int getTimeSeconds() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	public static String getPID() {
		System.out.println("SystemUtility.getPID is not implemented");
		return "0";
	}

	public static String getMobileID() {
		System.out.println("SystemUtility.getMobileID is not implemented");
		return String.valueOf(0);
	}
}
