/*
 * Stores each filter list as text in a "<name>.filter" file, with a read limit of 3 MiB (3,145,728
 * bytes). Each method forwards to the matching protected FileCache call.
 */
package valnonix.apps.vd.storage.cache;

import valnonix.apps.vd.application.MyApplication;

/**
 * Helper class to store filters in plain text form to file system.
 */
public class FilterCache extends FileCache {

    public FilterCache() {
        // The log tag is "FilterCache", the class's simple name.
        super(MyApplication.getInstance(), ".filter", 3 * 1024 * 1024, FilterCache.class.getSimpleName());
    }

    public boolean hasFilter(final String filterName) {
        return exists(filterName);
    }

    public long filterLastModified(final String filterName) {
        return lastModified(filterName);
    }

    public void saveFilter(final String filterName, final String filterContent) {
        saveText(filterName, filterContent);
    }

    public String loadFilter(final String filterName) {
        return loadText(filterName);
    }

    public void deleteFilter(final String filterName) {
        delete(filterName);
    }
}
