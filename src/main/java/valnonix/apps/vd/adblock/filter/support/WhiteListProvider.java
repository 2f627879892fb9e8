package valnonix.apps.vd.adblock.filter.support;

import java.util.List;

import valnonix.apps.vd.database.AppDatabase;

/**
 * The user's white list for the engine: host names without "www.", "w3." or "m.", whose pages
 * are left alone.
 */
public class WhiteListProvider {

    public WhiteListProvider() {
    }

    public List<String> getHostnames() {
        // Each call asks the white-list store again; nothing is cached here.
        return AppDatabase.getWhiteListStore().getNormalizedHostnames();
    }
}
