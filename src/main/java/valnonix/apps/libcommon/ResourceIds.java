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
        public static final int adContainerAdFrame = R.id.adContainerAdFrame;
        public static final int adIcon = R.id.adIcon;
        public static final int adHeadline = R.id.adHeadline;
        public static final int adBody = R.id.adBody;
        public static final int adStars = R.id.adStars;
        public static final int adCallToAction = R.id.adCallToAction;
    }

    public static final class StringIds
    {
        public static final int generateUniqueFileErrorMsgFormat = R.string.generateUniqueFileErrorMsgFormat;
        public static final int sourceFileDoesNotExistMsgFormat = R.string.sourceFileDoesNotExistMsgFormat;
        public static final int destinationFileExistsMsgFormat = R.string.destinationFileExistsMsgFormat;
        public static final int sourceFolderReadOnlyMsgFormat = R.string.sourceFolderReadOnlyMsgFormat;
        public static final int destinationFolderReadOnlyMsgFormat = R.string.destinationFolderReadOnlyMsgFormat;
        public static final int unknownFileErrorMsg = R.string.unknownFileErrorMsg;
        public static final int appendSourceFilesContainsDestinationFileErrorMsg = R.string.appendSourceFilesContainsDestinationFileErrorMsg;
        public static final int appendUnknownErrorMsg = R.string.appendUnknownErrorMsg;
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
