/*
 * Shows a spinner of storage roots in the toolbar in place of the title, and tells the listener
 * when the user picks a root. The constructor reads the roots from StorageInfo once and preselects
 * the root of rootPath. It attaches the selection listener only after that. enable and disable
 * swap the spinner and the title, in opposite orders. navigateTo and the constructor both go
 * through select, which records the position it sets in programmaticPosition. The spinner's
 * callback for that position is then ignored, so only a position the user chooses reaches
 * listener.onPathSelected.
 */
package valnonix.apps.vd.viewcontainer.files.actionbar;

import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.List;

import valnonix.apps.libcommon.storage.StorageInfo;
import valnonix.apps.libcommon.toolbar.ToolbarController;

/**
 * The storage-root selector: while enabled, a spinner in the toolbar lists the storage roots in
 * place of the title. Picking one reports it to the listener; navigateTo only moves the selection.
 */
public class ActionBarController implements ActionController {

    private ActionBar actionBar;
    private ToolbarController toolbar;
    private PathSelectListener listener;
    /**
     * Kept so that select can map an incoming path with stripAppPath before looking it up in
     * roots.
     */
    private StorageInfo storage;
    /**
     * The adapter and the listener both index this list. A position from the spinner is therefore
     * a valid index into it.
     */
    private List<String> roots;
    private Spinner spinner;
    /**
     * Position set by code; the spinner's callback for it is not a user's choice.
     */
    private int programmaticPosition;

    public ActionBarController(ActionBar actionBar, ToolbarController toolbar, String rootPath,
                               PathSelectListener listener) {
        this.actionBar = actionBar;
        this.toolbar = toolbar;
        this.listener = listener;
        storage = new StorageInfo(toolbar.getContext());
        roots = storage.getExternalFilesPaths();

        // The spinner is built once, here, and is not attached to anything until enable puts it
        // into the toolbar.
        spinner = new Spinner(toolbar.getContext());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(toolbar.getContext(),
                android.R.layout.simple_spinner_item, roots);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Runs before the listener is set. If rootPath is not among the roots,
        // programmaticPosition stays 0, matching the spinner's default selection, so the first
        // callback is still ignored.
        select(rootPath);
        spinner.setOnItemSelectedListener(new SelectionListener());
    }

    @Override
    public void enable() {
        actionBar.setDisplayShowTitleEnabled(false);
        // Uses replaceCustomView rather than an add, so repeated enable calls go through that
        // method each time.
        toolbar.replaceCustomView(spinner, new Toolbar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.START | Gravity.CENTER_VERTICAL));
    }

    @Override
    public void disable() {
        toolbar.removeCustomView(spinner);
        actionBar.setDisplayShowTitleEnabled(true);
    }

    @Override
    public void navigateTo(String path) {
        select(path);
    }

    private void select(String path) {
        // indexOf gives the first match, so with duplicate roots the first one is selected. A path
        // that maps to no root returns -1, and the selection is left unchanged.
        int position = roots.indexOf(storage.stripAppPath(path));
        if (position >= 0) {
            // Set before setSelection, so the callback that follows sees a matching position and
            // does not report it.
            programmaticPosition = position;
            spinner.setSelection(position, false);
        }
    }

    private class SelectionListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Only a position different from the last one recorded counts as a user's choice. It
            // becomes the new recorded position, so the same pick is not reported twice.
            if (position != programmaticPosition) {
                programmaticPosition = position;
                listener.onPathSelected(roots.get(position));
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) { }
    }

    public interface PathSelectListener {
        void onPathSelected(String path);
    }
}
