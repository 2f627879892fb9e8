/*
 * Runs pending download work when a usable network appears, as a JobService under job id 0.
 * scheduleJob picks the required network type from the current setting. On start it registers a
 * receiver for the job-finished broadcast and notifies DownloadController; the job ends only when
 * a broadcast with this job's id arrives, and a stop or destruction unregisters the receiver.
 */
package valnonix.apps.vd.dm.job;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.annotation.RequiresApi;

import valnonix.apps.libcommon.logging.Logger;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.dm.DownloadBroadcasts;
import valnonix.apps.vd.dm.DownloadController;
import valnonix.apps.vd.helper.ConnectionUtil;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class OnConnectionAvailableJob extends JobService {
    private static final String logTag = OnConnectionAvailableJob.class.getSimpleName();
    /**
     * Kept apart from the battery job's id 1, because the finished broadcast is matched by id and
     * JobScheduler replaces jobs sharing an id.
     */
    private static final int JOB_ID = 0;

    private JobFinishedReceiver finishedReceiver;


    public static void scheduleJob() {
        Logger.debug(logTag, "Scheduling OnConnectionAvailable job");
        JobInfo.Builder builder = new JobInfo.Builder(getJobId(),
                new ComponentName(getAppContext(), OnConnectionAvailableJob.class));
        // Any network when all networks are allowed, otherwise only unmetered ones; the choice is
        // fixed at scheduling time, so a later setting change needs a new schedule.
        builder.setRequiredNetworkType(ConnectionUtil.isAnyNetworkAllowed()
                ? JobInfo.NETWORK_TYPE_ANY : JobInfo.NETWORK_TYPE_UNMETERED);
        JobScheduler jobScheduler = (JobScheduler) getAppContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(builder.build());
    }


    // Demands to be public
    public OnConnectionAvailableJob() {
    }

    /**
     * Unregistering here covers a service torn down before any finished broadcast arrives.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug(logTag, "OnConnectionAvailableJob.onDestroy");
        unregisterJobFinishedReceiver();
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Logger.debug(logTag, "OnConnectionAvailableJob.onStartJob");
        registerJobFinishedReceiver(jobParameters);
        new DownloadController().onJobStarted(getJobId());
        // Returning true keeps the job running until jobFinished is called from the receiver.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Logger.debug(logTag, "OnConnectionAvailableJob.onStopJob");
        unregisterJobFinishedReceiver();
        new DownloadController().onJobStopped(getJobId());
        // With false the scheduler does not retry this run after a stop.
        return false;
    }

    private static Context getAppContext() {
        return MyApplication.getInstance();
    }

    private void registerJobFinishedReceiver(JobParameters jobParameters) {
        // Only one receiver is held; a second registration is logged and skipped.
        if (finishedReceiver == null) {
            finishedReceiver = new JobFinishedReceiver(jobParameters);
            registerReceiver(finishedReceiver, new IntentFilter(DownloadBroadcasts.ACTION_JOB_FINISHED));
        } else {
            Logger.error(logTag, "registerJobFinishedResponseReceiver called while an receiver is already active, ignoring call");
        }
    }

    private void unregisterJobFinishedReceiver() {
        if (finishedReceiver != null) {
            unregisterReceiver(finishedReceiver);
            finishedReceiver = null;
        }
    }

    private class JobFinishedReceiver extends BroadcastReceiver {
        private JobParameters jobParameters;

        public JobFinishedReceiver(JobParameters jobParameters) {
            this.jobParameters = jobParameters;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            int jobId = intent.getExtras().getInt(DownloadBroadcasts.SCHEDULED_JOB_ID_PARAM);
            // Broadcasts for other job ids are logged and leave this job active.
            if (jobId == jobParameters.getJobId()) {
                Logger.debug(logTag, "Received OnConnectionAvailableJob finished indication");
                jobFinished(jobParameters, false);
                unregisterJobFinishedReceiver();
            } else {
                Logger.error(logTag, "Received job finished indication for a different job: " + jobId);
            }
        }
    }

    public static int getJobId() {
        return JOB_ID;
    }
}
