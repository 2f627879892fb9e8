/*
 * Lists the stored filter subscriptions and lets the user remove them. The adapter only collects
 * removals while the screen is shown, and onStop writes them to the store in one call.
 */
package valnonix.apps.vd.activity.adblock;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ListView;

import java.util.List;

import valnonix.apps.libcommon.activity.ActivityUi;
import valnonix.apps.vd.R;
import valnonix.apps.vd.adblock.AdBlockFilterManager;
import valnonix.apps.vd.adblock.FilterSubscription;

public class AdBlockSettingsForFiltersActivity extends AppCompatActivity {
    public static Intent newIntent(Context context) {
        return new Intent(context, AdBlockSettingsForFiltersActivity.class);
    }

    private FilterListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUi.setContent(this, R.layout.adblock_settings_for_filters_activity);

        setupList();
    }

    /**
     * Saving in onStop covers leaving by back, home or switching apps, and the collected removals
     * are applied each time the activity stops.
     */
    @Override
    protected void onStop() {
        super.onStop();
        saveFilters();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return ActivityUi.handleHomeItem(this, item) || super.onOptionsItemSelected(item);
    }

    private void setupList() {
        adapter = new FilterListAdapter(this);

        ListView listView = findViewById(R.id.activeFilterList);
        listView.setAdapter(adapter);
        listView.setEmptyView(findViewById(R.id.activeFilterListEmptyView));
    }

    private void saveFilters() {
        List<FilterSubscription> removedFilters = adapter.getRemovedFilters();
        // An empty list skips the store call entirely.
        if (removedFilters.size() > 0) {
            new AdBlockFilterManager().removeFilterLists(removedFilters);
        }
    }
}
