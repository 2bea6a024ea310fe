/*
 * Static, non-final values for URL prefixes and schemes, local host names, a character pair and a
 * 500 ms animation delay; any code can reassign them.
 */
package unnamed;

public class UrlConstants
{
	public static String filePrefix = "file://";
    public static String localHost = "localhost";

	public static String multicamPrefix="multicam://";
	public static String cloudScheme = "cloud";
	public static String localhostAlias = "localhost";
	public static char[] gpChars = new char[]{'G', 'P'};
	public static String assetsLibraryScheme = "assets-library";
	public static long animationDelayMilliseconds = 500;
}
