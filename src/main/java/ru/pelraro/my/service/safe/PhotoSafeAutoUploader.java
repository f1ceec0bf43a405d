package ru.pelraro.my.service.safe;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.MediaStore;

import androidx.annotation.RequiresApi;

import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.PrefUtils;

/**
 * Photo safe auto-upload (API 24 and up): a job that fires when the device's images change, on a
 * network the upload may use (unmetered unless cellular upload is allowed), and starts the auto
 * upload of PhotoSafeService. A content-triggered job fires once, so it schedules itself again.
 */
@RequiresApi(api = Build.VERSION_CODES.N)
public class PhotoSafeAutoUploader extends JobService {
    private static final String TAG = "PhotoSafeAutoUploader";

    private static final int JOB_ID = 0x5afe;

    /**
     * Replaces the pending job, so the network rule follows the current settings.
     */
    public static void scheduleWork(Context context) {
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, PhotoSafeAutoUploader.class))
                .addTriggerContentUri(new JobInfo.TriggerContentUri(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS))
                .setRequiredNetworkType(PrefUtils.isPsCellularUploadEnabled()
                        ? JobInfo.NETWORK_TYPE_ANY
                        : JobInfo.NETWORK_TYPE_UNMETERED)
                .build();
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        int result = scheduler.schedule(job);
        DebugLog.d(TAG, "Auto upload scheduled: " + (result == JobScheduler.RESULT_SUCCESS));
    }

    public static void cancelWork(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.cancel(JOB_ID);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // Settings may have changed since scheduling; a switched off auto upload ends the chain.
        if (PrefUtils.isPhotoSafeEnabled() && PrefUtils.getPsAutouploadEnabledDate() > 0) {
            DebugLog.d(TAG, "Images changed, starting auto upload");
            Intent intent = new Intent(this, PhotoSafeService.class);
            intent.setAction(PhotoSafeService.ACTION_AUTO_UPLOAD_START);
            startService(intent);
            scheduleWork(getApplicationContext());
        }
        // The service does the work; the job is done.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
