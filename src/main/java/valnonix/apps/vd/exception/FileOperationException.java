package valnonix.apps.vd.exception;

/**
 * A file operation refused with a message for the user, e.g. a rename to an empty or taken name.
 * Checked, and deliberately not an IOException, so callers can tell it from an I/O failure.
 */
public class FileOperationException extends Exception {

    /**
     * The message is meant for the user, so it must be readable text.
     */
    public FileOperationException(String message) {
        super(message);
    }
}
