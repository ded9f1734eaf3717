/*
 * Runs the service-side jobs. Each start is recorded by id and posted to a Handler, whose callback
 * calls the CloudConfigDelegate method for that id, drops the record and reports the job finished
 * without rescheduling. onStopJob removes both the record and the queued message if the job has
 * not run yet.
 */
package com.bravonex.baselib.jobscheduler;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import com.bravonex.baselib.cloudconfig.CloudConfigDelegate;

public class JobSchedulerService extends JobService {
    private final SparseArray<JobParameters> startedJobs = new SparseArray<>();
    /**
     * The Handler binds to the Looper of the thread that creates it, which for a Service is the
     * main thread, so the delegate calls run there.
     */
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            int jobId = ((JobParameters) msg.obj).getJobId();
            // An unknown id or a different message code skips the work, but the job is still
            // finished below so the system can release it.
            if (JobSchedulerManager.MSG_WHAT_THREAD == msg.what) {
                switch (jobId) {
                    case JobSchedulerManager.SERVICE_JOB_FOR_CONLOG_ID:
                        CloudConfigDelegate.instance.jobSchedulerPoster();
                        break;
                    case JobSchedulerManager.SERVICE_JOB_FOR_REPORT_PGMAINDATA:
                        CloudConfigDelegate.instance.reportPGMainData();
                        break;
                    case JobSchedulerManager.SERVICE_JOB_FOR_RESET_CLOUD_CONFIG:
                        CloudConfigDelegate.instance.reset();
                        break;
                }
            }
            startedJobs.remove(jobId);
            jobFinished((JobParameters) msg.obj, false);
            return true;
        }
    });

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        startedJobs.put(jobParameters.getJobId(), jobParameters);
        handler.sendMessage(Message.obtain(handler, JobSchedulerManager.MSG_WHAT_THREAD,
                jobParameters));
        // Returning true tells the system the work continues after this returns and lasts until
        // jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // This drops only the queued message for this job; returning false asks for no retry.
        JobParameters queued = startedJobs.get(jobParameters.getJobId());
        startedJobs.remove(jobParameters.getJobId());
        if (queued != null) {
            handler.removeMessages(JobSchedulerManager.MSG_WHAT_THREAD, queued);
        }
        return false;
    }
}
