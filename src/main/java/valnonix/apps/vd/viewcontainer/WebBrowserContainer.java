package valnonix.apps.vd.viewcontainer;

import android.view.LayoutInflater;

import valnonix.apps.libcommon.toolbar.ToolbarController;
import valnonix.apps.libcommon.uri.UrlUtil;
import valnonix.apps.vd.R;
import valnonix.apps.vd.activity.MasterActivity;
import valnonix.apps.vd.helper.GoogleSearch;
import valnonix.apps.vd.helper.YoutubeUrlChecker;
import valnonix.apps.vd.progress.ProgressTracker;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.BrowserContainer;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.emptyview.NoEmptyViewFactory;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.emptyview.EmptyViewFactory;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.urledit.UrlEdit;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.urledit.UrlKeyListener.UrlSubmitListener;

public class WebBrowserContainer extends BrowserContainer {

    public WebBrowserContainer(MasterActivity activity, ToolbarController toolbarController,
                               ProgressTracker progressTracker) {
        super(activity, toolbarController, progressTracker);
    }

    @Override
    protected UrlEdit createUrlEdit(LayoutInflater inflater) {
        return (UrlEdit) inflater.inflate(R.layout.browser_vc_url_edit, null);
    }

    @Override
    protected UrlSubmitListener createUrlSubmitListener() {
        return new UrlEditCallback();
    }

    @Override
    protected EmptyViewFactory createEmptyView(LayoutInflater inflater) {
        return new NoEmptyViewFactory();
    }

    @Override
    public String getTitle() {
        return "Browser";
    }

    @Override
    protected int getTitleRes() {
        return R.string.browserViewContainerTitle;
    }

    @Override
    protected boolean isLoadHomePage() {
        return true;
    }

    @Override
    protected boolean supportsHistory() {
        return true;
    }

    private class UrlEditCallback implements UrlSubmitListener {
        @Override
        public void onUrlSubmitted(String url) {
            // The scheme is added only to input that contains a dot, no inner space and no scheme,
            // so a bare domain becomes a full URL before the YouTube check.
            if (!UrlUtil.hasScheme(url) && url.contains(".") && !url.trim().contains(" ")) {
                url = UrlUtil.addScheme(url);
            }

            if (YoutubeUrlChecker.isYoutubeUrl(url)) {
                YoutubeUrlChecker.showYoutubeNotSupportedDialog(getActivity());
                return;
            }

            // Input with an inner space, or with neither a dot nor "://", is treated as search
            // words. For example, a single word becomes a search URL.
            if (url.trim().contains(" ") || (!url.contains(".") && !url.contains("://"))) {
                url = GoogleSearch.buildGoogleSearchUrl(url);
            }

            loadUrl(url);
        }
    }
}
