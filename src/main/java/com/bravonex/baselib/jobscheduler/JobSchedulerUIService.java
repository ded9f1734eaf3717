/*
 * Receives the jobs that JobSchedulerManager aims at it and handles them the same way as the
 * service-side job service. It records the params by id, posts them to a main-thread Handler, runs
 * the delegate work for that id, then clears the record and finishes the job without rescheduling.
 */
package com.bravonex.baselib.jobscheduler;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import com.bravonex.baselib.cloudconfig.CloudConfigDelegate;

public class JobSchedulerUIService extends JobService {
    private final SparseArray<JobParameters> pendingJobs = new SparseArray<>();

    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            int jobId = ((JobParameters) msg.obj).getJobId();
            if (JobSchedulerManager.MSG_WHAT_UITHREAD == msg.what) {
                // Ids 10, 60, 50, 70 and 40 all trigger jobSchedulerPoster; id 30, the one
                // schedulePeriodicUIJob uses, triggers reportPGMainData. Any other id runs nothing
                // but is still finished.
                switch (jobId) {
                    case JobSchedulerManager.UI_JOB_FOR_RIGHTAPP_ID:
                    case JobSchedulerManager.UI_JOB_FOR_RIGHTSTICKER_ID:
                    case JobSchedulerManager.UI_JOB_FOR_MYAPP_ID:
                    case JobSchedulerManager.UI_JOB_FOR_MYACTION_ID:
                        CloudConfigDelegate.instance.jobSchedulerPoster();
                        break;
                    case JobSchedulerManager.UI_SERVICE_JOB_FOR_REPORT_PGMAINDATA_ID:
                        CloudConfigDelegate.instance.reportPGMainData();
                        break;
                    case JobSchedulerManager.UI_JOB_FOR_FREEUSER_ID:
                        CloudConfigDelegate.instance.jobSchedulerPoster();
                        break;
                    default:
                        break;
                }
            }
            pendingJobs.remove(jobId);
            jobFinished((JobParameters) msg.obj, false);
            return true;
        }
    });

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        pendingJobs.put(jobParameters.getJobId(), jobParameters);
        handler.sendMessage(Message.obtain(handler, JobSchedulerManager.MSG_WHAT_UITHREAD,
                jobParameters));
        // Returning true keeps the job open until the handler calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Looks up the params stored in onStartJob; removeMessages compares the message object by
        // identity, so only this job's queued message is dropped, and returning false asks for no
        // retry.
        JobParameters pending = pendingJobs.get(jobParameters.getJobId());
        pendingJobs.remove(jobParameters.getJobId());
        if (pending != null) {
            handler.removeMessages(JobSchedulerManager.MSG_WHAT_UITHREAD, pending);
        }
        return false;
    }
}
