/*
 * A contract for a receiver of integer progress updates that can be switched on and off.
 */
package valnonix.apps.vd.progress;

public interface ProgressTracker {
    void enable();

    void setProgress(int progress);

    void disable();
}
