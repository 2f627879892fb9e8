package valnonix.apps.vd.device;

import valnonix.apps.libcommon.http.HttpRequest;

/**
 * HttpRequest with default User Agent set depending on app settings.
 */
public class DefaultUserAgentSetter extends HttpRequest {

    /**
     * Uses the user agent chosen by app settings for every request made through this class.
     */
    public DefaultUserAgentSetter() {
        setUserAgent(UserAgents.getUserAgent());
    }
}
