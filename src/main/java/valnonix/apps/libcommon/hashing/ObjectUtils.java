/*
 * Null-tolerant equality and hashing helpers: two nulls are equal, a null hashes to 0, and hash
 * combines its values as Arrays.hashCode does.
 */
package valnonix.apps.libcommon.hashing;

import java.util.Arrays;

public class ObjectUtils
{
    public static boolean equal(Object object1, Object object2)
    {
        return object1 == null ? object2 == null : object1.equals(object2);
    }

    public static int hash(Object... objects)
    {
        return Arrays.hashCode(objects);
    }

    public static int hashOf(Object object)
    {
        return object == null ? 0 : object.hashCode();
    }
}
