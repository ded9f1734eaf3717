/*
 * Schedules periodic work through the platform JobScheduler, using one lazily created instance.
 * schedulePeriodicUIJob removes any pending job with the report id and passes a new periodic job
 * to scheduleJob. scheduleJob names JobSchedulerUIService by its class name, so that service's
 * handler does the work. The int constants are the job ids and message codes that both JobService
 * classes switch on.
 */
package com.bravonex.baselib.jobscheduler;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.bravonex.baselib.common.TheApplication;

import java.util.Iterator;

public class JobSchedulerManager {
    /**
     * This is looked up from the application context when the instance is built, so that context
     * must exist by the first getInstance call.
     */
    private JobScheduler scheduler = (JobScheduler) TheApplication.getAppContext()
            .getSystemService(Context.JOB_SCHEDULER_SERVICE);

    public static final int SERVICE_JOB_FOR_CONLOG_ID = 20;
    public static final int SERVICE_JOB_FOR_REPORT_PGMAINDATA = 30;
    public static final int SERVICE_JOB_FOR_RESET_CLOUD_CONFIG = 100;
    public static final int MSG_WHAT_THREAD = 820;

    public static final int UI_JOB_FOR_RIGHTAPP_ID = 10;
    public static final int UI_JOB_FOR_RIGHTSTICKER_ID = 60;
    public static final int UI_JOB_FOR_MYAPP_ID = 50;
    public static final int UI_JOB_FOR_FREEUSER_ID = 40;
    public static final int UI_JOB_FOR_MYACTION_ID = 70;
    /**
     * This has the same value, 30, as SERVICE_JOB_FOR_REPORT_PGMAINDATA, so scheduling a job under
     * this id replaces any pending job with that id, whichever service it targets.
     */
    public static final int UI_SERVICE_JOB_FOR_REPORT_PGMAINDATA_ID = 30;
    public static final int MSG_WHAT_UITHREAD = 819;

    private JobSchedulerManager() {
    }

    public static JobSchedulerManager getInstance() {
        return Holder.instance;
    }

    private static class Holder {
        public static final JobSchedulerManager instance = new JobSchedulerManager();
    }

    /**
     * Nothing is scheduled while the app context is null; otherwise the existing job with id 30 is
     * cancelled first, so the new period and flex take effect.
     */
    public void schedulePeriodicUIJob(long periodicMillis, long flexMillis) {
        if (TheApplication.getAppContext() == null) {
            return;
        }
        if (hasPendingJob(UI_SERVICE_JOB_FOR_REPORT_PGMAINDATA_ID)) {
            scheduler.cancel(UI_SERVICE_JOB_FOR_REPORT_PGMAINDATA_ID);
        }
        scheduleJob(UI_SERVICE_JOB_FOR_REPORT_PGMAINDATA_ID, periodicMillis, flexMillis,
                "com.bravonex.baselib.jobscheduler.JobSchedulerUIService");
    }

    private void scheduleJob(int jobId, long periodicMillis, long flexMillis, String serviceName) {
        // JobScheduler and JobInfo do not exist before Lollipop, so older devices get no job.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        JobInfo.Builder builder = new JobInfo.Builder(jobId,
                new ComponentName(TheApplication.getAppContext().getPackageName(), serviceName));

        // From Nougat a flex window can be given; earlier releases take only the period.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Flex below the platform minimum is set to that minimum.
            if (flexMillis < JobInfo.getMinFlexMillis()) {
                flexMillis = JobInfo.getMinFlexMillis();
            }
            builder.setPeriodic(periodicMillis, flexMillis);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setPeriodic(periodicMillis);
        }
        // Any network connection is required, so the job waits while offline, and the device does
        // not need to be idle.
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setRequiresDeviceIdle(false);

        // Any exception from schedule is only printed, so callers get no sign that scheduling
        // failed.
        try {
            scheduler.schedule(builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans the pending jobs in order and returns true at the first id match; a null scheduler, a
     * null list or no match gives false.
     */
    private boolean hasPendingJob(int id) {
        if (this.scheduler != null && this.scheduler.getAllPendingJobs() != null) {
            Iterator<JobInfo> iterator = this.scheduler.getAllPendingJobs().iterator();

            JobInfo info;
            do {
                if (!iterator.hasNext()) {
                    return false;
                }
                info = iterator.next();
            } while (info.getId() != id);

            return true;
        } else {
            return false;
        }
    }

}
