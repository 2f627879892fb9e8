/*
 * Runs a list of displayers as a fallback chain in which only the member at the current index
 * loads, shows and reports loaded. When a member signals through advanceListener, the current one
 * is closed and the next one loaded; past the end, every call does nothing and show() returns
 * false. close() closes every member and empties the list, so the chain must be refilled with
 * add() before reuse.
 */
package valnonix.apps.libcommon.ads.display;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.libcommon.ads.view.AdSwitchListener;

public class ChainedDisplayer implements Displayer {
    private List<Displayer> displayers = new ArrayList<>(4);
    private int index = 0;

    protected AdSwitchListener advanceListener = new AdSwitchListener() {
        @Override
        public void onSwitchRequested() {
            advance();
        }
    };

    @Override
    public void load() {
        Displayer current = currentDisplayer();
        if (current != null) {
            current.load();
        }
    }

    @Override
    public boolean show() {
        Displayer current = currentDisplayer();
        return current != null ? current.show() : false;
    }

    @Override
    public void close() {
        for (Displayer item : displayers) {
            item.close();
        }
        reset();
    }

    @Override
    public boolean isLoaded() {
        Displayer current = currentDisplayer();
        return current != null && current.isLoaded();
    }

    protected void add(Displayer displayer) {
        displayers.add(displayer);
    }

    private void reset() {
        index = 0;
        displayers.clear();
    }

    private Displayer currentDisplayer() {
        return index < displayers.size() ? displayers.get(index) : null;
    }

    /**
     * Example with two members: at index 0, advance closes the first and loads the second; at
     * index 1, it closes the second and leaves index 2, where nothing is current.
     */
    private void advance() {
        if (index < displayers.size()) {
            currentDisplayer().close();
            ++index;
        }

        if (index < displayers.size()) {
            currentDisplayer().load();
        }
    }

}
