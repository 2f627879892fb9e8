/*
 * Callback contract for a task's start, each progress update and its finish.
 */
package valnonix.apps.vd.config;

public interface ProgressListener<ProgressType> {
    void onStart();

    void onProgress(ProgressType progress);

    void onFinish();
}
