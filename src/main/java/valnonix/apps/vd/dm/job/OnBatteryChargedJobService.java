/*
 * Runs pending download work once the device is charging, as a JobService under job id 1.
 * scheduleJob asks JobScheduler to start it when charging, and forceScheduleJob schedules a run
 * due within half a second instead. On start the service registers a receiver for the job-finished
 * broadcast and tells DownloadController the job began. The job stays active until a broadcast
 * carrying this job's id arrives, which ends it through jobFinished without rescheduling. A system
 * stop or destruction unregisters the receiver, and a stop also reports to DownloadController.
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

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class OnBatteryChargedJobService extends JobService {
    private static final String logTag = OnBatteryChargedJobService.class.getSimpleName();

    private JobFinishedReceiver finishedReceiver;


    public static void scheduleJob() {
        Logger.debug(logTag, "Scheduling OnBatteryCharging job");
        // Reusing the same id means a new schedule replaces any pending job of this service.
        JobInfo.Builder builder = new JobInfo.Builder(getJobId(),
                new ComponentName(getAppContext(), OnBatteryChargedJobService.class));
        builder.setRequiresCharging(true);
        JobScheduler jobScheduler = (JobScheduler) getAppContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(builder.build());
    }

    public static void forceScheduleJob() {
        Logger.debug(logTag, "Force scheduling new battery job");
        JobInfo.Builder builder = new JobInfo.Builder(getJobId(),
                new ComponentName(getAppContext(), OnBatteryChargedJobService.class));
        // No charging constraint is set here; the 500 ms override deadline is the only condition,
        // so the job runs almost at once.
        builder.setOverrideDeadline(500l);
        JobScheduler jobScheduler = (JobScheduler) getAppContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(builder.build());
    }


    // Demands to be public
    public OnBatteryChargedJobService() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug(logTag, "OnBatteryChargedJobService.onDestroy");
        unregisterJobFinishedReceiver();
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Logger.debug(logTag, "OnBatteryChargedJobService.onStartJob");
        registerJobFinishedReceiver(jobParameters);
        new DownloadController().onJobStarted(getJobId());
        // Returning true keeps the job active after this method returns; it ends only when
        // jobFinished is called from JobFinishedReceiver.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Logger.debug(logTag, "OnBatteryChargedJobService.onStopJob");
        unregisterJobFinishedReceiver();
        new DownloadController().onJobStopped(getJobId());
        // Returning false tells the scheduler not to retry this run.
        return false;
    }

    private void registerJobFinishedReceiver(JobParameters jobParameters) {
        // A second start while a receiver is registered is logged and ignored, so at most one
        // receiver is held.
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

    private static Context getAppContext() {
        return MyApplication.getInstance();
    }


    private class JobFinishedReceiver extends BroadcastReceiver {
        private JobParameters jobParameters;

        public JobFinishedReceiver(JobParameters jobParameters) {
            this.jobParameters = jobParameters;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            int jobId = intent.getExtras().getInt(DownloadBroadcasts.SCHEDULED_JOB_ID_PARAM);
            // Both job services listen for the same action, so the id in the extras decides which
            // job the broadcast ends.
            if (jobId == jobParameters.getJobId()) {
                Logger.debug(logTag, "Received OnBatteryCharged finished indication");
                jobFinished(jobParameters, false);
                unregisterJobFinishedReceiver();
            } else {
                Logger.error(logTag, "Received job finished indication for a different job: " + jobId);
            }
        }
    }

    public static int getJobId() {
        return 1;
    }
}
