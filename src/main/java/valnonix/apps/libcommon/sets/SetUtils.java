/*
 * Set algebra that leaves its arguments unchanged: each operation copies the first set, then adds
 * or removes the second set's elements. Example: symmetricDifference of {1,2,3} and {2,3,4} is {1}
 * united with {4}, giving {1,4}.
 */
package valnonix.apps.libcommon.sets;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public class SetUtils {

    public static <Type> Set<Type> union(Set<Type> first, Set<Type> second) {
        Set<Type> result = copyOf(first);
        result.addAll(second);
        return result;
    }

    public static <Type> Set<Type> difference(Set<Type> first, Set<Type> second) {
        Set<Type> result = copyOf(first);
        result.removeAll(second);
        return result;
    }

    public static <Type> Set<Type> symmetricDifference(Set<Type> first, Set<Type> second) {
        return union(difference(first, second), difference(second, first));
    }

    /**
     * The copy is a TreeSet when the source is one and a HashSet otherwise, so results follow the
     * first argument's kind.
     */
    private static <Type> Set<Type> copyOf(Set<Type> first) {
        return first instanceof TreeSet ? new TreeSet<Type>(first) : new HashSet<Type>(first);
    }

}
