/*
 * Adds or strips the ".plc_" file-name prefix. hideName leaves names already prefixed unchanged,
 * and unhideName and toVisibleName give the same result.
 */
package valnonix.apps.libcommon.pinlock;

public class PinLockNames
{
	public static String unhideName(String name)
	{
		return isHiddenName(name) ? removePrefix(name) : name;
	}

	public static String hideName(String name)
	{
		return !isHiddenName(name) ? addPrefix(name) : name;
	}

	public static String toVisibleName(String name)
	{
		return isHiddenName(name) ? removePrefix(name) : name;
	}

	public static boolean isHiddenName(String name)
	{
		return name.startsWith(".plc_");
	}
	private static String addPrefix(String filePath)
	{
		return ".plc_" + filePath;
	}
	private static String removePrefix(String filePath)
	{
		// Both callers check isHiddenName first, so the substring never runs past the name.
		return filePath.substring(".plc_".length());
	}
}
