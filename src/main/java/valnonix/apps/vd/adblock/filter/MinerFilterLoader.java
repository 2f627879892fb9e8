package valnonix.apps.vd.adblock.filter;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import valnonix.apps.libcommon.logging.Logger;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.filters.MinerFilterManager;
import valnonix.apps.vd.storage.filterlist.FilterListParser;

/**
 * Fills the MinerBlock store from the list built into the app, in the background.
 */
public class MinerFilterLoader {
    private static final String TAG = "MinerFilterLoader";
    static final String LIST_ASSET = "minerBlockList.txt";

    public MinerFilterLoader() {
    }

    public void load() {
        // The read and parse run on FilterLoader.EXECUTOR, so load returns before the list reaches
        // the store.
        FilterLoader.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String text = readList();
                // A null text means the asset could not be read and was logged; the store is then
                // left as it was.
                if (text != null) {
                    MinerFilterManager.getInstance().addFilterList(new FilterListParser().parse(LIST_ASSET, text));
                }
            }
        });
    }

    /**
     * The list comes with the app, so an update reads it again; the store replaces the old one.
     */
    public void refresh() {
        load();
    }

    /**
     * Lines are kept apart, as the list parser reads line by line.
     */
    private String readList() {
        StringBuilder builder = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    MyApplication.getInstance().getAssets().open(LIST_ASSET), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line ends, so each is put back: a three-line list gives text
                    // with three '\n', the last included.
                    builder.append(line).append('\n');
                }
            } finally {
                // Closing the BufferedReader also closes the InputStreamReader and the asset
                // stream under it.
                reader.close();
            }
            return builder.toString();
        } catch (Exception e) {
            Logger.error(TAG, "Can't read the miner list", e);
            return null;
        }
    }
}
