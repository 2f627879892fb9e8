package valnonix.apps.libcommon.fileops;

/**
 * Error texts of the file operations. Each is a format taking the file's path (or name) as its
 * one %s, except the unknown-error texts.
 */
public interface Messages {
    /**
     * This format is filled with the file name, not its path.
     */
    String generateUniqueFileErrorMsg();

    String sourceFileDoesNotExistMsg();

    String destinationFileExistsMsg();

    String sourceFolderReadOnlyMsg();

    String destinationFolderReadOnlyMsg();

    /**
     * This text is used as it is and never passed to String.format.
     */
    String unknownFileErrorMsg();

    String appendSourceFilesContainsDestinationFileErrorMsg();

    String appendUnknownErrorMsg();
}
