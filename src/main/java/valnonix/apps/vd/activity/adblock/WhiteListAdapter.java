/*
 * Shows the stored whitelist hosts and deletes a host from the store when its remove button is
 * pressed. Removals and the activity's refresh calls both reload the list from the store. The list
 * loaded at construction is kept so the activity can find out which hosts changed.
 */
package valnonix.apps.vd.activity.adblock;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import valnonix.apps.libcommon.sets.SetUtils;
import valnonix.apps.vd.R;
import valnonix.apps.vd.database.AppDatabase;

/**
 * Removals are written to the store right away; getChangedHosts works them out by comparing
 * against the list loaded when the adapter was created.
 */
public class WhiteListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Loaded once in the constructor and never reassigned, so it is the baseline for
     * getChangedHosts.
     */
    private List<String> originalHosts;
    private List<String> visibleHosts;
    private RemoveHostListener removeListener = new RemoveHostListener();

    public WhiteListAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
        this.originalHosts = loadHosts();
        // Both fields start as the same list; refresh reassigns only visibleHosts and leaves
        // originalHosts as it was.
        this.visibleHosts = originalHosts;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = createItemView();
        }

        String host = getHost(position);
        HostViewHolder holder = (HostViewHolder) view.getTag();
        holder.hostnameView.setText(host);
        // The host is set on the button's tag at every bind, so the shared listener removes the
        // row now shown and not the one a reused view showed earlier.
        holder.removeButton.setTag(host);

        return view;
    }

    private View createItemView() {
        View view = inflater.inflate(R.layout.adblock_settings_for_whitelist_item, null);
        HostViewHolder holder = new HostViewHolder();
        holder.hostnameView = view.findViewById(R.id.hostname);
        holder.removeButton = view.findViewById(R.id.removeButton);
        holder.removeButton.setOnClickListener(removeListener);

        view.setTag(holder);
        return view;
    }

    private static class HostViewHolder {
        public TextView hostnameView;
        public ImageButton removeButton;
    }

    @Override
    public int getCount() {
        return visibleHosts.size();
    }

    @Override
    public Object getItem(int position) {
        return getHost(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public String getHost(int position) {
        return visibleHosts.get(position);
    }

    public List<String> getChangedHosts() {
        // Symmetric difference also picks up hosts added after loading, so hosts added on this
        // screen are counted as well.
        Set<String> changedHosts = SetUtils.symmetricDifference(
                new HashSet<String>(originalHosts),
                new HashSet<String>(visibleHosts)
        );

        // For example, loaded {a.com, b.com}, then b.com removed and c.com added, gives {b.com,
        // c.com}; a host removed and then added again appears in neither set and is not reported.
        return new ArrayList<>(changedHosts);
    }

    public void refresh() {
        visibleHosts = loadHosts();
        notifyDataSetChanged();
    }

    private List<String> loadHosts() {
        return AppDatabase.getWhiteListStore().getAll();
    }

    private class RemoveHostListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            String host = (String) view.getTag();
            // The host is deleted from the store at once, and the reload makes its row disappear.
            AppDatabase.getWhiteListStore().remove(host);
            refresh();
        }
    }
}
