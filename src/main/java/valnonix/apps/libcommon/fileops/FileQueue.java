package valnonix.apps.libcommon.fileops;

import java.io.File;
import java.util.List;

public interface FileQueue {
    /**
     * True when there is nothing to transfer
     */
    boolean isEmpty();

    /**
     * Prepares the queue for move operation
     */
    void enqueueMoves(List<File> sources);

    /**
     * Prepares the queue for copy operation
     */
    void enqueueCopies(List<File> sources);


    /**
     * Transfers file in this queue (move or copy)
     */
    void enqueue(File targetFolder);


    /**
     * Same as enqueue(File) but reports through the given listener; existing names get a unique
     * generated name instead of being overwritten.
     */
    void enqueue(File targetFolder, FileOperationListener progressListener);
}
