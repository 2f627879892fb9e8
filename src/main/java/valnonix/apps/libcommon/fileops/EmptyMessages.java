/*
 * Implements Messages by returning an empty string from each of its eight methods, so file
 * operations can run without Android resources.
 */
package valnonix.apps.libcommon.fileops;

/**
 * Holds no state, so any instance behaves the same as any other.
 */
public class EmptyMessages implements Messages {
    @Override
    public String generateUniqueFileErrorMsg() {
        return "";
    }

    @Override
    public String sourceFileDoesNotExistMsg() {
        return "";
    }

    @Override
    public String destinationFileExistsMsg() {
        return "";
    }

    @Override
    public String sourceFolderReadOnlyMsg() {
        return "";
    }

    @Override
    public String destinationFolderReadOnlyMsg() {
        return "";
    }

    @Override
    public String unknownFileErrorMsg() {
        return "";
    }

    @Override
    public String appendSourceFilesContainsDestinationFileErrorMsg() {
        return "";
    }

    @Override
    public String appendUnknownErrorMsg() {
        return "";
    }
}
