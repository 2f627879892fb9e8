/*
 * Edits the adblock whitelist: typed text is cut down to a hostname, checked and added to the
 * store, while the adapter shows the stored hosts and handles removals. The first text in the
 * field comes from the hostname extra set by newIntent. When the activity stops, it asks the
 * adapter which hosts changed since the adapter was created and sends a page refresh for each one.
 */
package valnonix.apps.vd.activity.adblock;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import valnonix.apps.libcommon.activity.ActivityUi;
import valnonix.apps.libcommon.uri.UrlUtil;
import valnonix.apps.libcommon.form.LayoutErrorWatcher;
import valnonix.apps.vd.R;
import valnonix.apps.vd.database.AppDatabase;
import valnonix.apps.vd.viewcontainer.PageRefreshSender;

/**
 * Hosts are added to and removed from the store straight away; onStop reloads the open pages of
 * every host changed here.
 */
public class AdBlockSettingsForWhiteListActivity extends AppCompatActivity {
    public static Intent newIntent(Context context, String initialHostName) {
        Intent intent = new Intent(context, AdBlockSettingsForWhiteListActivity.class);
        intent.putExtras(AdBlockArguments.toBundle(initialHostName));
        return intent;
    }

    private TextView hostnameEdit;
    private WhiteListAdapter hostAdapter;
    private TextInputLayout hostnameInputLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUi.setContent(this, R.layout.adblock_settings_for_whitelist_activity);

        setupViews();
    }

    @Override
    protected void onStop() {
        super.onStop();
        reloadChangedHosts();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return ActivityUi.handleHomeItem(this, item) || super.onOptionsItemSelected(item);
    }

    private void setupViews() {
        hostnameInputLayout = findViewById(R.id.hostnameEditInputLayout);
        // The edit field is found inside the input layout, and that layout is where the
        // invalid-host error is shown.
        hostnameEdit = hostnameInputLayout.findViewById(R.id.hostnameEdit);
        hostnameEdit.setText(getInitialHostname());
        hostnameEdit.addTextChangedListener(new LayoutErrorWatcher(hostnameInputLayout));

        findViewById(R.id.addButton).setOnClickListener(new AddHostClickListener());

        hostAdapter = new WhiteListAdapter(LayoutInflater.from(this));

        ListView listView = findViewById(R.id.hostList);
        listView.setAdapter(hostAdapter);
        listView.setEmptyView(findViewById(R.id.hostListEmptyView));
    }

    private String getInitialHostname() {
        // The extra goes through UrlUtil.getHost before it becomes the field's starting text.
        return UrlUtil.getHost(AdBlockArguments.getHostname(getIntent()));
    }

    /**
     * The adapter already changed the store; every host added or removed here has its open pages
     * reloaded.
     */
    private void reloadChangedHosts() {
        PageRefreshSender sender = new PageRefreshSender();
        for (String host : hostAdapter.getChangedHosts()) {
            sender.sendRefresh(host);
        }
    }

    private class AddHostClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            String hostName = extractHost(hostnameEdit.getText().toString());
            if (isValidHost(hostName)) {
                // The field is cleared only on success, so an invalid entry stays in place next to
                // its error; refresh reloads from the store so the new host shows up.
                hostnameEdit.setText("");
                AppDatabase.getWhiteListStore().add(hostName);
                hostAdapter.refresh();
            } else {
                hostnameInputLayout.setError(getString(R.string.adBlockWhiteInvalidHostNameMessage));
            }
        }

        private String extractHost(String input) {
            // The text is cut at the first ':' and then at the first '/', which keeps whatever
            // comes before the earlier of the two. For example "example.com:8080/a" becomes
            // "example.com" at the colon, and "example.com/a:b" becomes "example.com/a" and then
            // "example.com".
            String hostname = UrlUtil.stripScheme(input);
            int index = hostname.indexOf(':');
            if (index != -1) {
                hostname = hostname.substring(0, index);
            }

            index = hostname.indexOf('/');
            if (index != -1) {
                hostname = hostname.substring(0, index);
            }

            return hostname;
        }

        private boolean isValidHost(String host) {
            // The host needs a dot that is neither its first nor its last character: "a.com"
            // passes, while "localhost", ".a.com", "a.com." and the empty string fail. No other
            // characters are checked.
            return !host.startsWith(".")
                    && !host.endsWith(".")
                    && host.contains(".");
        }
    }
}
