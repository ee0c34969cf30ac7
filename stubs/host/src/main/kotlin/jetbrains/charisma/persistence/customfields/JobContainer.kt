// Stand-in for the host's API: background jobs started by user actions, run one at a time on a thread of their own.
package jetbrains.charisma.persistence.customfields

import jetbrains.exodus.entitystore.Entity
import mu.KotlinLogging
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

class UserActionJobContainer {
    private val logger = KotlinLogging.logger {}
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "user-action-jobs").apply { isDaemon = true } }
    private val pending = LinkedHashMap<String, Future<*>>()

    /** Queues the job unless one with the same name is still waiting or running. */
    @Suppress("UNUSED_PARAMETER")
    @Synchronized
    fun getOrCreateJob(job: Runnable, name: String, entity: Entity): Future<*> {
        pending.values.removeIf { it.isDone }
        return pending.getOrPut(name) {
            executor.submit {
                try {
                    job.run()
                } catch (e: Throwable) {
                    logger.error(e) { "Job '$name' failed" }
                }
            }
        }
    }

    /** Waits until every queued job is done. */
    fun awaitIdle(timeoutSeconds: Long = 30) {
        executor.submit {}.get(timeoutSeconds, TimeUnit.SECONDS)
    }
}

@get:JvmName("userActionJobContainer")
val userActionJobContainer = UserActionJobContainer()

fun getUserActionJobContainer() = userActionJobContainer
