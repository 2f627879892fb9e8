/*
 * Reads the primary locale from a context's resource configuration, and that locale's three-letter
 * ISO country code. When either lookup throws, it logs the error and falls back to the default
 * locale or an empty string.
 */
package valnonix.apps.libcommon.locale;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

import valnonix.apps.libcommon.logging.Logger;

public class LocaleHelper
{
    private static final String TAG = "LocaleHelper";
    private Configuration configuration;

    public LocaleHelper(Context context)
    {
        configuration = context.getResources().getConfiguration();
    }

    public Locale getLocale()
    {
        try
        {
            // From Android N the configuration holds a locale list whose first entry is the
            // preferred one; older versions have a single locale field.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? configuration.getLocales().get(0) : configuration.locale;
        }
        catch (Exception e)
        {
            Logger.error(TAG, "Exception while getting locale", e);
            return Locale.getDefault();
        }
    }

    public String getCountryCode()
    {
        try
        {
            // getISO3Country throws MissingResourceException when no three-letter code exists,
            // which falls into the catch below.
            return getLocale().getISO3Country();
        }
        catch (Exception e)
        {
            Logger.error(TAG, "Exception while getting country code", e);
            return "";
        }
    }
}
