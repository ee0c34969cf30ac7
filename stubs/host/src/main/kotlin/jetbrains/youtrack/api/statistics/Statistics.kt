// Stand-in for the host's API: usage counters.
package jetbrains.youtrack.api.statistics

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

data class StatisticsFeatureDescription(val group: String, val feature: String)

class StatisticsService {
    val counters = ConcurrentHashMap<StatisticsFeatureDescription, AtomicLong>()
    fun incForInstance(feature: StatisticsFeatureDescription) {
        counters.getOrPut(feature) { AtomicLong() }.incrementAndGet()
    }
}

val statisticsService = StatisticsService()
