/*
 * Drains locally buffered samples to the API as a WorkManager job that runs only with a network
 * connection, whether queued once or periodically. Each run reads the server and token from Prefs,
 * uploads through Uploader, then purges old uploaded rows and pushes device status in the same
 * successful pass. The outcome maps to success, retry (exponential backoff from 30 s) or failure.
 * Both schedulers and cancelAll share the two unique work names, so repeated calls never stack
 * duplicate jobs.
 */
package net.ixlavex.campg.companion

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import net.ixlavex.campg.companion.core.ApiException
import net.ixlavex.campg.companion.core.Uploader

/**
 * 미업로드 버퍼를 API 로 밀어 넣는 워커. 네트워크가 있을 때만 실행하고,
 * 지수 백오프로 재시도.
 */
class UploadWorker(ctx: Context, params: WorkerParameters) :
    Worker(ctx, params) {

    /**
     * The ApiException catch must come before the general Exception catch because ApiException is
     * an IOException, and the general branch would otherwise swallow it and always retry.
     */
    override fun doWork(): Result {
        val prefs = Prefs(applicationContext)
        val server = prefs.server
        val token = prefs.token
        // With no session, returning success stops WorkManager from backing off and retrying a run
        // that cannot succeed.
        if (server == null || token == null) return Result.success() // 세션 없음 → 조용히 종료
        val db = SampleDb.get(applicationContext)
        return try {
            val result = Uploader(ApiClient(server, token), db, prefs.deviceId).run()
            // The last upload time moves only when at least one sample was sent, so an empty pass
            // leaves it unchanged.
            if (result.samples > 0) prefs.lastUploadAt = System.currentTimeMillis()
            prefs.lastError = null
            // 업로드 성공분은 설정의 보존 기간 뒤에 로컬에서 정리.
            db.purgeUploadedOlderThan(prefs.effectiveSettings().retentionDays)
            // 같은 성공 사이클로 기기 현황도 푸시.
            DeviceSync.pushStatus(applicationContext, prefs, true)
            // 남은 게 있으면 재시도.
            if (db.pendingCount() > 0) Result.retry() else Result.success()
        } catch (e: ApiException) {
            prefs.lastError = "upload: ${e.message}"
            when {
                // Clearing the token makes every later run return at the session check, so a 401
                // stops uploads until a new token is stored.
                e.status == 401 -> { prefs.token = null; Result.failure() }   // 토큰 만료 — 재시도로 해결 안 됨
                // Transient means status 0, 408, 429 or 5xx; any other status, such as 400 or 403,
                // fails for good.
                e.transient -> Result.retry()
                else -> Result.failure()
            }
        } catch (e: Exception) {
            prefs.lastError = "upload: ${e.javaClass.simpleName} ${e.message}"
            // With a 30 s exponential backoff, retries wait about 30 s, then 60 s, then 120 s, and
            // so on.
            Result.retry()   // 백오프 재시도
        }
    }

    companion object {
        private const val NOW = "upload-now"        // 주기를 기다리지 않고 한 번 실행
        private const val PERIODIC = "upload-periodic"  // 남은 버퍼를 주기적으로 비운다

        /**
         * Shared by both requests, so one-off and periodic uploads wait for the same
         * connected-network condition.
         */
        private val networkConstraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        fun enqueueNow(ctx: Context) {
            val req = OneTimeWorkRequest.Builder(UploadWorker::class.java)
                .setConstraints(networkConstraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // KEEP leaves an upload that is already queued or running in place and drops the new
            // request.
            WorkManager.getInstance(ctx).enqueueUniqueWork(NOW, ExistingWorkPolicy.KEEP, req)
        }

        fun ensurePeriodic(ctx: Context) {
            val req = PeriodicWorkRequest.Builder(UploadWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(networkConstraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // KEEP keeps the existing schedule, so calling this on every start does not reset the
            // 15-minute period.
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                PERIODIC, ExistingPeriodicWorkPolicy.KEEP, req,
            )
        }

        fun cancelAll(ctx: Context) {
            WorkManager.getInstance(ctx).cancelUniqueWork(NOW)
            WorkManager.getInstance(ctx).cancelUniqueWork(PERIODIC)
        }
    }
}
