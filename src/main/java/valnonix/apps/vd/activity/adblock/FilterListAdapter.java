/*
 * Backs the filter list with the stored subscriptions minus those removed on this screen. A remove
 * click adds the filter to a pending list and recomputes the visible rows, and the store is not
 * changed here; the hosting activity reads the pending list and applies it. Rows reuse their views
 * through a holder kept in each view's tag, and each remove button carries the filter of its row.
 */
package valnonix.apps.vd.activity.adblock;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.libcommon.dialog.Dialogs;
import valnonix.apps.vd.R;
import valnonix.apps.vd.adblock.FilterSubscription;
import valnonix.apps.vd.database.AppDatabase;

public class FilterListAdapter extends BaseAdapter {
    private Activity activity;
    private List<FilterSubscription> visibleFilters;
    /**
     * Set at declaration so it already exists when the constructor calls computeVisibleFilters.
     * Filters are only ever added to it, never taken out.
     */
    private List<FilterSubscription> removedFilters = new ArrayList<>();
    /**
     * A single listener serves all rows and tells them apart by the filter in the clicked button's
     * tag.
     */
    private RemoveFilterListener removeListener = new RemoveFilterListener();

    public FilterListAdapter(Activity activity) {
        this.activity = activity;
        this.visibleFilters = computeVisibleFilters();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = createItemView();
        }

        FilterSubscription filter = getFilter(position);
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.nameView.setText(filter.getName());
        // Rows without attribution show the subscription URL instead.
        holder.attributionView.setText(filter.hasAttribution() ? filter.getAttribution() : filter.getUrl());

        // The tag is set on every bind, because a reused view may still carry the filter of the
        // row it showed before.
        holder.removeButton.setTag(filter);

        return view;
    }

    private View createItemView() {
        View view = LayoutInflater.from(activity).inflate(R.layout.adblock_settings_for_filters_item, null);
        ViewHolder holder = new ViewHolder();
        holder.nameView = view.findViewById(R.id.filterName);
        holder.attributionView = view.findViewById(R.id.filterAttribution);
        holder.removeButton = view.findViewById(R.id.removeButton);
        holder.removeButton.setOnClickListener(removeListener);

        view.setTag(holder);
        return view;
    }

    private static class ViewHolder {
        public TextView nameView;
        public TextView attributionView;
        public ImageButton removeButton;
    }

    @Override
    public int getCount() {
        return visibleFilters.size();
    }

    @Override
    public Object getItem(int position) {
        return getFilter(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public FilterSubscription getFilter(int position) {
        return visibleFilters.get(position);
    }

    public List<FilterSubscription> getRemovedFilters() {
        // Returns the adapter's own list, so a list obtained earlier also shows removals made
        // later.
        return removedFilters;
    }

    private void refreshVisibleFilters() {
        // The rows are rebuilt from the store rather than deleted from the current list, so they
        // match the store at the time of the click.
        visibleFilters = computeVisibleFilters();
        notifyDataSetChanged();
    }

    private List<FilterSubscription> computeVisibleFilters() {
        List<FilterSubscription> visibleFilters = new ArrayList<>(16);
        for (FilterSubscription filter : AppDatabase.getFilterStore().getAll()) {
            // Relies on FilterSubscription equality to match store records against the ones removed
            // earlier.
            if (!removedFilters.contains(filter)) {
                visibleFilters.add(filter);
            }
        }
        return visibleFilters;
    }

    private class RemoveFilterListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            final FilterSubscription filter = (FilterSubscription) view.getTag();
            // Only the subscription with id 0 named exactly "EasyList" asks for confirmation; any
            // other filter leaves the view at once.
            if (isEasyList(filter)) {
                confirmRemove(filter);
            } else {
                addToRemoved(filter);
            }
        }

        private void addToRemoved(FilterSubscription filter) {
            removedFilters.add(filter);
            refreshVisibleFilters();
        }

        private boolean isEasyList(FilterSubscription filter) {
            return filter.getId() == 0 && filter.getName().equals("EasyList");
        }

        private void confirmRemove(final FilterSubscription filter) {
            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The filter is added to the removed list only when this listener runs, so
                    // closing the dialog any other way keeps it shown.
                    addToRemoved(filter);
                }
            };

            Dialogs.createTitledDialog(
                    activity,
                    -1,
                    R.string.adBlockFilterListManageEasyListRemoveDialogTitle,
                    R.string.adBlockFilterListManageEasyListRemoveDialogSummary,
                    R.string.removeButton,
                    R.string.cancelButton,
                    okListener
            ).show();
        }
    }
}
