/*
 * Declares a read-only, sized sequence whose items are fetched by index.
 */
package valnonix.apps.libcommon.collections.sequence;

public interface Source<T>
{
    int size();

    T get(int index);
}
