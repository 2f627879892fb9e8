/*
 * Queues files for one transfer into a target folder and runs it. enqueueMoves and enqueueCopies
 * each clear both pending lists before filling one, so at most one list holds files at a time.
 * enqueue walks the moves list with FolderStep, which hands each file to FolderCopier.execute, and
 * the copies list with FileStep, which uses FileCopier.copy. Each destination is the source's name
 * inside the target folder, and collisions are settled by the OverwritePolicy. Both lists are
 * cleared once both walks finish.
 */
package valnonix.apps.libcommon.fileops;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import valnonix.apps.libcommon.file.FileUtils;

 public class FileTransfer implements FileQueue {
    /**
     * Filled only by enqueueMoves; starts empty, and after any enqueue call at most one of the two
     * lists is non-empty.
     */
    private List<File> pendingMoves = new ArrayList<File>();
    private List<File> pendingCopies = new ArrayList<File>();

    /**
     * Supplies the error format strings used here and passed on to every copier.
     */
    private Messages messages;

    public FileTransfer(Messages messages) {
        this.messages = messages;
    }

    @Override
    public boolean isEmpty() {
        // True after construction and after every completed enqueue, since both end with empty
        // lists.
        return pendingMoves.isEmpty() && pendingCopies.isEmpty();
    }

    @Override
    public void enqueueMoves(final List<File> sources) {
        // Clearing first means a later enqueueMoves replaces pending copies rather than adding to
        // them.
        clear();
        pendingMoves.addAll(sources);
    }

    @Override
    public void enqueueCopies(final List<File> sources) {
        clear();
        pendingCopies.addAll(sources);
    }

    @Override
    public void enqueue(final File targetFolder) {
        // Same as passing a NoOpProgressListener, so no progress callbacks are observed.
        enqueue(targetFolder, new NoOpProgressListener());
    }

    @Override
    public void enqueue(final File targetFolder, final FileOperationListener progressListener) {
        // The default policy never overwrites: an existing target makes the file go under a
        // generated unique name.
        enqueue(targetFolder, OverwritePolicy.GENERATE_UNIQUE_FILENAME, progressListener);
    }

    public void enqueue(final File targetFolder, final OverwritePolicy overwritePolicy, final FileOperationListener progressListener) {
        // The moves list is handed to FolderStep, whose FolderCopier moves each source, and the
        // copies list to FileStep, which copies.
        transferAll(pendingMoves, targetFolder, overwritePolicy, new FolderStep(progressListener));
        // Only one of the two walks has files, because the lists are never both filled.
        transferAll(pendingCopies, targetFolder, overwritePolicy, new FileStep(progressListener));
        // Reached only if both walks finish; an exception from a step, such as
        // UniqueNameException, leaves the lists pending.
        clear();
    }

    /**
     * Picks one of three cases per source. Example: source /a/x.txt with target folder /a gives
     * onSamePath. With folder /b and no /b/x.txt it transfers with overwrite true. If /b/x.txt
     * exists, OVERRIDE_ALL also transfers with overwrite true, and GENERATE_UNIQUE_FILENAME
     * transfers to a unique name with overwrite false. For any other policy value the source is
     * skipped with no callback.
     */
    private void transferAll(final List<File> sources, final File targetFolder, final OverwritePolicy overwritePolicy, final Step step) {
        for (File source : sources) {
            File targetFile = new File(targetFolder, source.getName());

            // Source already lies in the target folder
            if (source.getAbsolutePath().equals(targetFile.getAbsolutePath())) {
                step.onSamePath(source);
            } else if (!targetFile.exists() || overwritePolicy == OverwritePolicy.OVERRIDE_ALL) {
                step.transfer(source, targetFile, true);
            } else if (overwritePolicy == OverwritePolicy.GENERATE_UNIQUE_FILENAME) {
                // overwrite is false because the generated name is new in the target folder.
                step.transfer(source, uniqueFile(targetFolder.getPath(), source.getName()), false);
            }
        }
    }

    private void clear() {
        pendingMoves.clear();
        pendingCopies.clear();
    }

    /**
     * Converts the checked IOException from FileUtils.generateUniqueFile into the unchecked
     * UniqueNameException, so callers need no throws clause.
     */
    private File uniqueFile(final String folder, final String name) {
        try {
            return FileUtils.generateUniqueFile(folder, name);
        } catch (IOException e) {
            // The format string receives the file name as its only argument.
            final String message = String.format(messages.generateUniqueFileErrorMsg(), name);
            throw new FileOperationException.UniqueNameException(message);
        }
    }

    private class FileStep implements Step {
        private FileOperationListener progressListener;

        public FileStep(FileOperationListener progressListener) {
            this.progressListener = progressListener;
        }

        @Override
        public void onSamePath(File source) {
            // Copying a file onto itself puts the copy beside it under a unique name in the same
            // folder.
            File newTarget = uniqueFile(source.getParent(), source.getName());
            // overwrite is false since the name was just generated.
            new FileCopier(source, newTarget, false, progressListener, messages).copy();
        }

        @Override
        public void transfer(File source, File target, boolean overwrite) {
            new FileCopier(source, target, overwrite, progressListener, messages).copy();
        }
    }

    /**
     * Handles the moves list; its same-path case does nothing.
     */
    private class FolderStep implements Step {
        private FileOperationListener progressListener;

        public FolderStep(FileOperationListener progressListener) {
            this.progressListener = progressListener;
        }

        @Override
        public void onSamePath(File file) {
            // NOOP: a move into its own folder leaves the file where it is
        }

        @Override
        public void transfer(File source, File target, boolean overwrite) {
            // Receives the overwrite flag chosen by transferAll unchanged.
            new FolderCopier(source, target, overwrite, progressListener, messages).execute();
        }
    }

    /**
     * Lets transferAll treat moves and copies alike, with only the per-file actions differing.
     */
    private interface Step {
        void onSamePath(File file);

        void transfer(File source, File target, boolean overwrite);
    }
}
