/*
 * Implements Messages by reading each text from Android string resources through the ids in
 * ResourceIds.StringIds. The Resources object comes from the Context given to the constructor, and
 * each method looks its string up on every call. Callers such as FileTransfer feed the results to
 * String.format.
 */
package valnonix.apps.libcommon.fileops;

import android.content.Context;
import android.content.res.Resources;

import valnonix.apps.libcommon.ResourceIds;

public class ResourceMessages implements Messages {
    /**
     * Taken once at construction and used by every lookup.
     */
    private Resources resources;

    public ResourceMessages(Context context) {
        resources = context.getResources();
    }

    @Override
    public String generateUniqueFileErrorMsg() {
        // FileTransfer formats this with the file name that could not be given a unique name.
        return resources.getString(ResourceIds.StringIds.generateUniqueFileErrorMsgFormat);
    }

    @Override
    public String sourceFileDoesNotExistMsg() {
        return resources.getString(ResourceIds.StringIds.sourceFileDoesNotExistMsgFormat);
    }

    @Override
    public String destinationFileExistsMsg() {
        return resources.getString(ResourceIds.StringIds.destinationFileExistsMsgFormat);
    }

    @Override
    public String sourceFolderReadOnlyMsg() {
        return resources.getString(ResourceIds.StringIds.sourceFolderReadOnlyMsgFormat);
    }

    @Override
    public String destinationFolderReadOnlyMsg() {
        return resources.getString(ResourceIds.StringIds.destinationFolderReadOnlyMsgFormat);
    }

    @Override
    public String unknownFileErrorMsg() {
        return resources.getString(ResourceIds.StringIds.unknownFileErrorMsg);
    }

    @Override
    public String appendSourceFilesContainsDestinationFileErrorMsg() {
        return resources.getString(ResourceIds.StringIds.appendSourceFilesContainsDestinationFileErrorMsg);
    }

    @Override
    public String appendUnknownErrorMsg() {
        return resources.getString(ResourceIds.StringIds.appendUnknownErrorMsg);
    }
}
