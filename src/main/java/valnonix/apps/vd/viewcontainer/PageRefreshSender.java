/*
 * Sends a page-refresh command broadcast that carries a host name as an extra, using the
 * application instance taken in the constructor as the context.
 */
package valnonix.apps.vd.viewcontainer;

import android.content.Context;
import android.content.Intent;

import valnonix.apps.vd.application.MyApplication;

public class PageRefreshSender {

    private Context context;

    public PageRefreshSender() {
        context = MyApplication.getInstance();
    }

    public void sendRefresh(String hostName) {
        Intent refreshIntent = new Intent("webBrowserRefreshPageCommand");
        refreshIntent.putExtra("webBrowserRefreshPageCommandHostNameParam",
                hostName);
        context.sendBroadcast(refreshIntent);
    }
}
