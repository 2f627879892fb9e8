package valnonix.apps.libcommon;

import valnonix.apps.libcommon.R;

/**
 * The library's table of resource ids, each taken from the generated valnonix.apps.libcommon.R.
 */
public final class ResourceIds
{
    private ResourceIds()
    {
    }

    public static final class Ids
    {
        public static final int settingsContentFrame = R.id.settingsContentFrame;
        public static final int toolbar = R.id.toolbar;
    }

    public static final class StringIds
    {
    }

    public static final class Layouts
    {
    }

    public static final class Colors
    {
    }

    public static final class Dimens
    {
    }

    public static final class BooleanResources
    {
    }
}
