package valnonix.apps.vd.device;

import valnonix.apps.libcommon.http.HttpRequest;

/**
 * HttpRequest with default User Agent set depending on app settings.
 */
public class UserAgentHttpRequest extends HttpRequest {

    /**
     * Uses the user agent chosen by app settings for every request made through this class.
     */
    public UserAgentHttpRequest() {
        // Read once, when the request is built; a later settings change reaches only new requests.
        setUserAgent(UserAgents.getUserAgent());
    }
}
