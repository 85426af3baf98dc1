/*
 * Stand-in for external storage stats, which Robolectric lacks (StorageStatsManager's
 * queryExternalStatsForUser is not shadowed). Keeps Robolectric's other StorageStatsManager
 * behaviour and answers with the image, video, audio and total bytes a run set; zero when none were.
 */
package stubs

import android.app.usage.ExternalStorageStats
import android.app.usage.StorageStatsManager
import android.os.UserHandle
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowStorageStatsManager
import java.util.UUID

@Implements(StorageStatsManager::class)
class StorageStub : ShadowStorageStatsManager() {
    private val external = ExternalStorageStats()

    fun setExternalStats(imageBytes: Long, videoBytes: Long, audioBytes: Long, totalBytes: Long) {
        external.imageBytes = imageBytes
        external.videoBytes = videoBytes
        external.audioBytes = audioBytes
        external.totalBytes = totalBytes
    }

    @Implementation
    fun queryExternalStatsForUser(storageUuid: UUID, user: UserHandle): ExternalStorageStats = external
}
