/*
 * Declares a sized, indexed sequence whose positions can be flagged as special.
 */
package valnonix.apps.libcommon.collections.sequence;

public interface SkipSequence<T>
{
    int size();

    boolean isSpecial(int index);

    T get(int index);
}
