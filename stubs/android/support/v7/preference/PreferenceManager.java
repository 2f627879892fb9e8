// Stand-in for com.android.support:preference-v7 28.0.0, which no registry serves: the default
// SharedPreferences (the platform's file) and the reading of preference XML.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.view.InflateException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class PreferenceManager {
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /** The XML's root must be a PreferenceScreen; with rootPreferences given, its items are added there. */
    static PreferenceScreen inflateFromResource(Context context, int resId, PreferenceScreen rootPreferences) {
        XmlResourceParser parser = context.getResources().getXml(resId);
        try {
            int type;
            while ((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
            }
            Preference xmlRoot = type == XmlPullParser.START_TAG ? createPreference(context, parser) : null;
            if (!(xmlRoot instanceof PreferenceScreen)) {
                throw new InflateException(parser.getPositionDescription() + ": the root must be a PreferenceScreen");
            }
            PreferenceScreen root = rootPreferences != null ? rootPreferences : (PreferenceScreen) xmlRoot;
            inflateItems(context, parser, root);
            return root;
        } catch (XmlPullParserException | IOException e) {
            throw new InflateException(e.getMessage(), e);
        } finally {
            parser.close();
        }
    }

    /** Reads the items up to the end tag of the current one; a null parent holds none. */
    private static void inflateItems(Context context, XmlResourceParser parser, PreferenceGroup parent)
            throws XmlPullParserException, IOException {
        int depth = parser.getDepth();
        int type;
        while (((type = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth)
                && type != XmlPullParser.END_DOCUMENT) {
            if (type != XmlPullParser.START_TAG) {
                continue;
            }
            if (parent == null) {
                // Unlike the library, which reads <intent> and <extra> tags inside any item, this
                // stub throws on every child tag of an item that is not a group.
                throw new InflateException(parser.getPositionDescription() + ": <" + parser.getName() + "> inside an item that holds none");
            }
            Preference preference = createPreference(context, parser);
            parent.addPreference(preference);
            inflateItems(context, parser, preference instanceof PreferenceGroup ? (PreferenceGroup) preference : null);
        }
    }

    private static Preference createPreference(Context context, XmlResourceParser parser) {
        AttributeSet attrs = parser;
        // Only these six tag names are known; the library also inflates a Preference subclass
        // given by its class name, where this stub throws InflateException.
        switch (parser.getName()) {
            case "PreferenceScreen":
                return new PreferenceScreen(context, attrs);
            case "PreferenceCategory":
                return new PreferenceCategory(context, attrs);
            case "Preference":
                return new Preference(context, attrs);
            case "SwitchPreferenceCompat":
                return new SwitchPreferenceCompat(context, attrs);
            case "ListPreference":
                return new ListPreference(context, attrs);
            case "EditTextPreference":
                return new EditTextPreference(context, attrs);
            default:
                throw new InflateException(parser.getPositionDescription() + ": unknown preference <" + parser.getName() + ">");
        }
    }
}
