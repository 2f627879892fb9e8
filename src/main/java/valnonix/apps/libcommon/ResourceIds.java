/*
 * Exposes the library's resource ids as named int constants, split into nested holder classes by
 * resource type in the same way R splits them into id, string, layout, color, dimen and bool.
 * Nothing is computed here: each field copies one R field, so renaming or removing a resource
 * needs the same change here, or the build fails at that reference.
 */
package valnonix.apps.libcommon;

import valnonix.apps.libcommon.R;

/**
 * The library's table of resource ids, each taken from the generated valnonix.apps.libcommon.R.
 */
public final class ResourceIds
{
    /**
     * No instance can be made from outside; only the nested classes' static fields are used.
     */
    private ResourceIds()
    {
    }

    /**
     * View ids from R.id. An id does not say which layout holds the view, so looking one up in a
     * layout that lacks it finds no view.
     */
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
        public static final int toolbarOverlay = R.id.toolbarOverlay;
        public static final int progressContainer = R.id.progressContainer;
        public static final int progressBar = R.id.progressBar;
        /**
         * Four slot ids, first to fourth, which keep the snake_case of their resource names.
         */
        public static final int first_sdcard = R.id.first_sdcard;
        public static final int second_sdcard = R.id.second_sdcard;
        public static final int third_sdcard = R.id.third_sdcard;
        public static final int fourth_sdcard = R.id.fourth_sdcard;
        public static final int sdCardNameText = R.id.sdCardNameText;
        public static final int sdCardInfoText = R.id.sdCardInfoText;
        public static final int sdCardIcon = R.id.sdCardIcon;
        public static final int sdCardInfoIcon = R.id.sdCardInfoIcon;
        public static final int sdCardInfo = R.id.sdCardInfo;
    }

    /**
     * String resource ids. The first eight names match the eight methods of the file-operation
     * Messages interface, five of them with a Format suffix added.
     */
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
        /**
         * Generic dialog button and title texts come first, then the storage permission dialog's
         * title, summary and buttons.
         */
        public static final int okButton = R.string.okButton;
        public static final int noButton = R.string.noButton;
        public static final int tipDialogTitle = R.string.tipDialogTitle;
        public static final int confirmDialogTitle = R.string.confirmDialogTitle;
        public static final int storagePermissionNeededDialogTitle = R.string.storagePermissionNeededDialogTitle;
        public static final int storagePermissionNeededDialogSummary = R.string.storagePermissionNeededDialogSummary;
        public static final int storagePermissionNeededDialogPositiveButton = R.string.storagePermissionNeededDialogPositiveButton;
        public static final int storagePermissionNeededDialogNegativeButton = R.string.storagePermissionNeededDialogNegativeButton;
        /**
         * Two alternative titles for the same dialog, Both and PublicOnly, followed by its buttons
         * and its public and private card info texts.
         */
        public static final int selectSdCardDialogBothTitle = R.string.selectSdCardDialogBothTitle;
        public static final int selectSdCardDialogPublicOnlyTitle = R.string.selectSdCardDialogPublicOnlyTitle;
        public static final int selectSdCardDialogPositiveButton = R.string.selectSdCardDialogPositiveButton;
        public static final int selectSdCardDialogNegativeButton = R.string.selectSdCardDialogNegativeButton;
        public static final int selectSdCardDialogPublicCardInfo = R.string.selectSdCardDialogPublicCardInfo;
        public static final int selectSdCardDialogPrivateCardInfo = R.string.selectSdCardDialogPrivateCardInfo;
        public static final int selectSdCardDialogPublicCardInfoSummary = R.string.selectSdCardDialogPublicCardInfoSummary;
        public static final int selectSdCardDialogPrivateCardInfoSummary = R.string.selectSdCardDialogPrivateCardInfoSummary;
        public static final int newAppVersionDialogTitle = R.string.newAppVersionDialogTitle;
        public static final int newAppVersionDialogSummary = R.string.newAppVersionDialogSummary;
        public static final int newAppVersionDialogPositiveButton = R.string.newAppVersionDialogPositiveButton;
        public static final int newAppVersionDialogNegativeButton = R.string.newAppVersionDialogNegativeButton;
        /**
         * Texts for when no app can handle a request: file chooser, video, any file, share, SMS
         * and email, then web browser and Google Play.
         */
        public static final int noFileChooserAppMsg = R.string.noFileChooserAppMsg;
        public static final int noVideoPlayerForFileMsg = R.string.noVideoPlayerForFileMsg;
        public static final int noAppForFileMsg = R.string.noAppForFileMsg;
        public static final int linkShareChooserHeader = R.string.linkShareChooserHeader;
        public static final int noShareAppMsg = R.string.noShareAppMsg;
        public static final int noSmsAppMsg = R.string.noSmsAppMsg;
        public static final int noEmailAppMsg = R.string.noEmailAppMsg;
        public static final int webBrowserNotFound = R.string.webBrowserNotFound;
        public static final int googlePlayNotFound = R.string.googlePlayNotFound;
    }

    /**
     * Layout ids, used for inflating; only the card dialog's layout is listed.
     */
    public static final class Layouts
    {
        public static final int select_sdcard_dialog = R.layout.select_sdcard_dialog;
    }

    /**
     * Color resource ids, not color values; the value itself has to be resolved through the
     * resources at run time.
     */
    public static final class Colors
    {
        public static final int selectSdCardDialogProgressBarColor = R.color.selectSdCardDialogProgressBarColor;
        public static final int selectSdCardDialogSelectedColor = R.color.selectSdCardDialogSelectedColor;
        public static final int selectSdCardDialogUnselectedColor = R.color.selectSdCardDialogUnselectedColor;
    }

    /**
     * Dimension ids, not sizes; the size itself is read from the resources at run time.
     */
    public static final class Dimens
    {
        public static final int toolbarCustomViewLeftMargin = R.dimen.toolbarCustomViewLeftMargin;
        public static final int toolbarCustomViewRightMargin = R.dimen.toolbarCustomViewRightMargin;
    }

    /**
     * Ids of bool resources, not booleans. Their values are read through Resources at run time, so
     * they follow whichever resource files define them.
     */
    public static final class BooleanResources
    {
        /**
         * Being separate resources, isPhone and isTablet are not tied to each other here; each
         * holds whatever its own resource files say.
         */
        public static final int isPhone = R.bool.isPhone;
        public static final int isTablet = R.bool.isTablet;
        public static final int isScreen600dp = R.bool.isScreen600dp;
        public static final int isScreen720dp = R.bool.isScreen720dp;
    }
}
