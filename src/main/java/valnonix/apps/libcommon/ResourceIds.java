package valnonix.apps.libcommon;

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
        public static final int adContainerAdFrame = R.id.adContainerAdFrame;
        public static final int adIcon = R.id.adIcon;
        public static final int adHeadline = R.id.adHeadline;
        public static final int adBody = R.id.adBody;
        public static final int adStars = R.id.adStars;
        public static final int adCallToAction = R.id.adCallToAction;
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
