/*
 * Checks how DownloadBase settles its final state and failure code when finish() is called after
 * various state, stop and error calls. A do-nothing subclass lets each test drive the task only
 * through setState, stop, fail, setErrorCode and finish. The tests then read getState,
 * getFailureCode and the observer notifications.
 */
package valnonix.apps.vd.dm.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class DownloadBaseTest {

    /**
     * Minimal concrete task: it is always resumable and execute() does nothing, so state changes
     * come only from the test's own calls.
     */
    private static class Task extends DownloadBase {
        Task() {
            super(1, "http://127.0.0.1/a.bin", "/tmp/a.bin");
        }

        @Override
        public boolean isResumable() {
            return true;
        }

        @Override
        public void execute() {
        }
    }

    @Test
    public void aStoppedTaskEndsPausedEvenWhenItsPartsReportErrors() {
        Task task = new Task();
        task.setState(2);
        task.stop();
        // fail(2004) after stop() must not turn the stop into a failure. The task ends at 4 with
        // failure code 0.
        task.fail(2004);
        task.finish();

        assertEquals(4, task.getState());
        assertEquals(0, task.getFailureCode());
    }

    @Test
    public void aRunningTaskWithAnErrorEndsFailedOnceAndIsHeardEnding() {
        Task task = new Task();
        final AtomicInteger ends = new AtomicInteger();
        task.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object arg) {
                if (((DownloadBase) observable).isFinished()) {
                    ends.incrementAndGet();
                }
            }
        });
        task.setState(2);
        task.setErrorCode(2007);
        task.finish();
        // The second finish() must not notify again or change the result, so the observer counts
        // exactly one end.
        task.finish();

        assertEquals(16, task.getState());
        assertEquals(2007, task.getFailureCode());
        assertEquals(1, ends.get());
        assertTrue(task.isFinished());
    }

    @Test
    public void aRunningTaskEndingWithoutResultFailsAsUnknownAndADoneOneStaysDone() {
        Task running = new Task();
        running.setState(2);
        // A task at 2 that finishes with no error set ends at 16 with code 1000. A task already at
        // 8 keeps 8.
        running.finish();
        Task done = new Task();
        done.setState(8);
        done.finish();

        assertEquals(16, running.getState());
        assertEquals(1000, running.getFailureCode());
        assertEquals(8, done.getState());
    }
}
