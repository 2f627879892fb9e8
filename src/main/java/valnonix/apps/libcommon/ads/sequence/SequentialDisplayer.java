/*
 * Abstract sequence of ad items in which only the current one is loaded. Subclasses add items and
 * pass advanceListener to them, and a switch request closes the current item and loads the next.
 * close() closes all items, clears the list and sets the index back to the start.
 */
package valnonix.apps.libcommon.ads.sequence;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.libcommon.ads.view.AdSwitchListener;

public abstract class SequentialDisplayer implements SequenceItem {
    private List<SequenceItem> displayers = new ArrayList<>(4);
    private int index = 0;

    protected AdSwitchListener advanceListener = new AdSwitchListener() {
        @Override
        public void onSwitchRequested() {
            advance();
        }
    };

    @Override
    public void load() {
        SequenceItem current = currentDisplayer();
        if (current != null) {
            current.load();
        }
    }

    @Override
    public void close() {
        for (SequenceItem item : displayers) {
            item.close();
        }
        reset();
    }

    protected void add(SequenceItem adProvider) {
        displayers.add(adProvider);
    }

    private void reset() {
        index = 0;
        displayers.clear();
    }

    /**
     * After the last item the index stays at the list size, so later switch requests and load() do
     * nothing until the list is reset and filled again.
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

    private SequenceItem currentDisplayer() {
        return index < displayers.size() ? displayers.get(index) : null;
    }

}
