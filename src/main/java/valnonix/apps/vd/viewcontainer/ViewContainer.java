/*
 * Contract for a screen its host drives through the lifecycle from prepare to release, with
 * matching state queries, background and multi-window signals, and callbacks for back,
 * configuration and the options menu. BaseViewContainer implements the state checks.
 */
package valnonix.apps.vd.viewcontainer;

import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public interface ViewContainer {
    View getView();

    void prepare();
    void start();
    void resume();
    void pause();
    void stop();
    void release();

    void setMultiWindowMode(boolean inMultiWindowMode);
    void onBackground();
    void onForeground();

    boolean needsPrepare();
    boolean needsStart();
    boolean isStarted();
    boolean isResumed();
    boolean isReleased();

    boolean onBackPressed();

    void onConfigurationChanged(Configuration newConfig);

    boolean onCreateOptionsMenu(Menu menu);
    boolean onOptionsItemSelected(MenuItem item);
}
