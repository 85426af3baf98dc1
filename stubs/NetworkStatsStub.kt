/*
 * Stand-in for the system's network-stats service, which Robolectric lacks (getSystemService gives
 * null for NetworkStatsManager). NetStatsServiceStub publishes a "netstats" binder so that the real
 * NetworkStatsManager is made; NetworkStatsStub answers its queries from the buckets a run added,
 * filtered by network type and time range; NetworkStatsCursor is the NetworkStats it hands back.
 */
package stubs

import android.app.usage.NetworkStats
import android.app.usage.NetworkStatsManager
import android.content.Context
import android.net.INetworkStatsService
import android.net.NetworkTemplate
import android.os.Binder
import android.os.IBinder
import android.os.ServiceManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import java.lang.reflect.Modifier

@Implements(ServiceManager::class, isInAndroidSdk = false)
class NetStatsServiceStub : ShadowServiceManager() {
    companion object {
        @JvmStatic
        @Implementation(methodName = "getService")
        fun getServiceOrNetStats(name: String): IBinder? =
            if (name != Context.NETWORK_STATS_SERVICE) ShadowServiceManager.getService(name)
            else Binder().apply {
                attachInterface(ReflectionHelpers.createNullProxy(INetworkStatsService::class.java), INetworkStatsService::class.java.name)
            }
    }
}

@Implements(NetworkStatsManager::class)
class NetworkStatsStub {
    private val added = mutableListOf<Pair<Int, NetworkStats.Bucket>>()

    /**
     * Traffic the service recorded: [type] is ConnectivityManager.TYPE_MOBILE or TYPE_WIFI, [state]
     * NetworkStats.Bucket.STATE_FOREGROUND or STATE_DEFAULT.
     */
    fun addBucket(uid: Int, type: Int, state: Int, rxBytes: Long, txBytes: Long, start: Long, end: Long) {
        added += type to bucket(uid, state, rxBytes, txBytes, start, end)
    }

    private fun matching(type: Int, start: Long, end: Long) = added
        .filter { (t, b) -> t == type && b.startTimeStamp < end && b.endTimeStamp > start }.map { it.second }

    /**
     * Here and in the two queries below, subscriberId is ignored, so mobile buckets from every
     * subscriber match. The real service returns only the given subscriber's traffic.
     */
    @Implementation
    fun queryDetails(networkType: Int, subscriberId: String?, startTime: Long, endTime: Long): NetworkStats =
        NetworkStatsCursor.of(matching(networkType, startTime, endTime))

    @Implementation
    fun querySummaryForDevice(networkType: Int, subscriberId: String?, startTime: Long, endTime: Long): NetworkStats.Bucket {
        val m = matching(networkType, startTime, endTime)
        return bucket(NetworkStats.Bucket.UID_ALL, NetworkStats.Bucket.STATE_ALL,
            m.sumOf { it.rxBytes }, m.sumOf { it.txBytes }, startTime, endTime)
    }

    /** One bucket per uid and state over the whole range, as the service sums them. */
    @Implementation
    fun querySummary(networkType: Int, subscriberId: String?, startTime: Long, endTime: Long): NetworkStats =
        NetworkStatsCursor.of(matching(networkType, startTime, endTime).groupBy { it.uid to it.state }.map { (k, l) ->
            bucket(k.first, k.second, l.sumOf { it.rxBytes }, l.sumOf { it.txBytes }, startTime, endTime)
        })

    private fun bucket(uid: Int, state: Int, rx: Long, tx: Long, start: Long, end: Long) = NetworkStats.Bucket().also {
        ReflectionHelpers.setField(it, "mUid", uid)
        ReflectionHelpers.setField(it, "mState", state)
        ReflectionHelpers.setField(it, "mRxBytes", rx)
        ReflectionHelpers.setField(it, "mTxBytes", tx)
        ReflectionHelpers.setField(it, "mBeginTimeStamp", start)
        ReflectionHelpers.setField(it, "mEndTimeStamp", end)
    }
}

@Implements(NetworkStats::class)
class NetworkStatsCursor {
    private var buckets: List<NetworkStats.Bucket> = emptyList()
    private var next = 0

    /**
     * The empty body opens no session with the service, unlike the real NetworkStats constructor,
     * so a cursor holds only the buckets that of sets after construction.
     */
    @Implementation
    fun __constructor__(ctx: Context?, template: NetworkTemplate?, flags: Int, start: Long, end: Long, service: INetworkStatsService?) {}

    @Implementation
    fun hasNextBucket() = next < buckets.size

    /** Copies the next bucket into [bucket], as the real cursor fills the one it is given. */
    @Implementation
    fun getNextBucket(bucket: NetworkStats.Bucket): Boolean {
        if (!hasNextBucket()) return false
        val from = buckets[next++]
        NetworkStats.Bucket::class.java.declaredFields.filter { !Modifier.isStatic(it.modifiers) }.forEach {
            it.isAccessible = true
            it.set(bucket, it.get(from))
        }
        return true
    }

    @Implementation
    fun close() {}

    companion object {
        fun of(buckets: List<NetworkStats.Bucket>): NetworkStats {
            val stats = ReflectionHelpers.callConstructor(NetworkStats::class.java,
                from(Context::class.java, null), from(NetworkTemplate::class.java, null), from(Int::class.javaPrimitiveType, 0),
                from(Long::class.javaPrimitiveType, 0L), from(Long::class.javaPrimitiveType, 0L),
                from(INetworkStatsService::class.java, null))
            Shadow.extract<NetworkStatsCursor>(stats).buckets = buckets
            return stats
        }
    }
}
