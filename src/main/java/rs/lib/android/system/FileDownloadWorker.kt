/*
 * Runs one file download as a WorkManager job. createWorkRequest packs the URL and target
 * directory path into input data and requires a connected network. startWork turns the download
 * into a future through CallbackToFutureAdapter, and onStopped cancels it. startDownload builds a
 * CachedFileLoadTask, stores it in the worker's downloadTask field, and completes the future from
 * the task's finish callback. That field is shared by the start path and by cancellation.
 */
package rs.lib.android.system

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import app.core.AppHolder
import app.core.Logger
import java.io.File
import java.util.concurrent.TimeUnit
import rs.lib.mp.file.CachedFileLoadTask
import rs.lib.mp.file.LocalDirectory
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent

class FileDownloadWorker(context: Context, params: WorkerParameters) : ListenableWorker(context, params) {
    private lateinit var downloadTask: CachedFileLoadTask
    override fun startWork(): ListenableFuture<Result> {
        Logger.info("FileDownloadWorker.startWork(), url=${inputData.getString("url")}")
        return CallbackToFutureAdapter.getFuture { completer -> startDownload(this, completer) }
    }

    override fun onStopped() {
        Logger.info("FileDownloadWorker.onStopped(), future, url=${inputData.getString("url")}")
        // Cancellation is posted to the main thread, the thread WorkManager calls startWork on, so
        // the task is cancelled on the same thread it was started from.
        AppHolder.getMainHandler().post { cancelTask(this) }
    }

    companion object {
        fun createWorkRequest(url: String, dir: File): OneTimeWorkRequest.Builder {
            val data = Data.Builder()
                .putString(DATA_KEY_URL, url)
                .putString(DATA_KEY_DIR_PATH, dir.absolutePath)
                .build();
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
            return OneTimeWorkRequest.Builder(FileDownloadWorker::class.java)
                .setConstraints(constraints)
                .setInputData(data)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.HOURS)
        }

        private fun cancelTask(worker: FileDownloadWorker) {
            // onStopped may arrive before startDownload has assigned the task, so the lateinit
            // check avoids an UninitializedPropertyAccessException; a task that has already
            // finished is left alone.
            if (worker::downloadTask.isInitialized && worker.downloadTask.isRunning) {
                worker.downloadTask.cancel()
            }
        }

        private fun getDownloadTask(worker: FileDownloadWorker) = worker.downloadTask

        private fun startDownload(worker: FileDownloadWorker, completer: CallbackToFutureAdapter.Completer<ListenableWorker.Result>): Any {
            val inputData = worker.inputData
            val url = inputData.getString(DATA_KEY_URL) ?: throw IllegalArgumentException("URL is null")
            Logger.info("FileDownloadWorker.startWork(), future, url=$url")
            val dirPath = inputData.getString(DATA_KEY_DIR_PATH) ?: throw IllegalArgumentException("DIR_PATH is null")
            val dir = LocalDirectory(dirPath)
            worker.downloadTask = CachedFileLoadTask(url, dir)
            worker.downloadTask.onFinishCallback = object : Task2.TaskFinishCallback {
                override fun onFinish(event: TaskEvent) {
                    val t = getDownloadTask(worker)
                    // Maps the task outcome onto the worker result: a cancelled task gives a
                    // cancelled future, no error gives success, and any error gives failure.
                    when (t.isCancelled) {
                        true -> completer.setCancelled();
                        false -> when (t.error) {
                            null -> completer.set(ListenableWorker.Result.success())
                            else -> completer.set(ListenableWorker.Result.failure())
                        }
                    }
                }
            }
            worker.downloadTask.start();
            // The returned string only serves as a tag in the future's description.
            return "File download";
        }

        private val DATA_KEY_URL = "url";
        private val DATA_KEY_DIR_PATH = "dirPath";
    }
}
