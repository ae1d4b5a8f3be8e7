/*
 * Checks that a confirmed address has usable schedule data before setup finishes. The checks run
 * on a three-thread pool under one deadline. The prepare and publications checks start together.
 * The registry check starts only when the prepared data has no queue label. After all waits pass,
 * the preview snapshot must be fresh in every category and must have a queue or an explicit hourly
 * exclusion. It must also have no feed failure or conflicting dates. Any failed check throws to
 * the caller, and the finally block cancels every started future and shuts the pool down.
 */
package ua.callatix.widget

import android.content.Context
import java.net.SocketTimeoutException
import java.time.Instant
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import ua.callatix.widget.core.Category
import ua.callatix.widget.core.Snapshot

/**
 * Each source is a lambda, so the loader only orders, waits on and judges them. The clock and the
 * 60 s timeout can be replaced.
 */
class InitialScheduleLoader(
    private val prepare: () -> PreparedData,
    private val registry: () -> Unit,
    private val publications: () -> Unit,
    private val preview: (PreparedData) -> Snapshot,
    private val now: () -> Instant = Instant::now,
    private val timeoutMs: Long = 60_000L,
) {
    fun load(): PreparedData {
        // One deadline shared by all parallel source checks.
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
        // Three threads let prepare, publications and a late registry check run at the same time
        // without queueing behind each other.
        val executor = Executors.newFixedThreadPool(3)
        val scheduleFuture = executor.submit(Callable { prepare() })
        val publicationFuture = executor.submit(Callable { publications() })
        var registryFuture: Future<*>? = null
        try {
            val data = scheduleFuture.await(deadline)
            if (data.failures.isNotEmpty()) {
                // The first reason the map yields is reported. UNREACHABLE is used when failures
                // exist but no reason was recorded.
                throw SourceException(data.failureReasons.values.firstOrNull() ?: SourceFailure.UNREACHABLE)
            }
            val schedule = Snapshot(data.categories.mapValues { it.value.snapshot })
            // The registry is consulted only when the prepared schedule cannot name a queue by
            // itself.
            if (schedule.queueLabel() == null) {
                registryFuture = executor.submit(Callable { registry() })
                try {
                    registryFuture.await(deadline)
                } catch (exception: SourceException) {
                    // A registry failure is forgiven only when the schedule already shows an
                    // hourly exclusion at this moment.
                    if (!schedule.apiHourlyExclusion(now())) throw exception
                }
            }
            // Publications have been loading since before prepare finished. Waiting here is what
            // brings up their failure or timeout.
            publicationFuture.await(deadline)
            if (Thread.currentThread().isInterrupted) throw InterruptedException()
            val snapshot = preview(data)
            val previewNow = now()
            // A category missing from the preview counts as stale, because null is not equal to
            // true. Every category is checked against one instant.
            if (!Category.entries.all { snapshot.categories[it]?.isFresh(previewNow) == true }) {
                throw SourceException(SourceFailure.UNREACHABLE)
            }
            if (snapshot.queueLabel() == null && !snapshot.explicitHourlyExclusion()) {
                throw SetupDataUnavailable("Не вдалося уточнити чергу цієї адреси. Повторіть спробу.")
            }
            if (snapshot.feedFailed || snapshot.conflictDates.isNotEmpty()) {
                throw SetupDataUnavailable("Не вдалося узгодити графік із офіційними публікаціями. Повторіть спробу.")
            }
            return data
        } finally {
            // Cancelling with interrupt stops checks still running after an early throw.
            // registryFuture stays null when the queue was already known.
            listOfNotNull(scheduleFuture, registryFuture, publicationFuture).forEach { it.cancel(true) }
            executor.shutdownNow()
        }
    }

    /**
     * Waits only for the time left before the shared deadline. With a 60 s budget and 45 s already
     * spent on prepare, this wait gets 15 s. A deadline that has passed fails at once.
     */
    private fun <T> Future<T>.await(deadline: Long): T {
        val nanos = deadline - System.nanoTime()
        if (nanos <= 0) throw SocketTimeoutException()
        return try {
            get(nanos, TimeUnit.NANOSECONDS)
        } catch (error: ExecutionException) {
            // The task's own exception is rethrown unwrapped, so callers catch SourceException or
            // SetupDataUnavailable directly.
            throw error.cause ?: error
        } catch (_: TimeoutException) {
            throw SocketTimeoutException()
        }
    }

    companion object {
        fun forAddress(
            context: Context,
            repo: OutageRepository,
            account: String,
            address: String,
            city: String,
            selection: DictionaryAddress?,
        ): InitialScheduleLoader {
            val app = context.applicationContext
            val binding = ConfirmedBinding(account, address, city, selection)
            return InitialScheduleLoader(
                prepare = { repo.prepare(binding) },
                registry = {
                    selection?.let {
                        val registry = QueueRegistryRepository(app)
                        // Fails only when nothing is cached, the selection is not excluded and a
                        // forced refresh also fails. Without a selection, the registry check
                        // passes.
                        if (registry.cached(it) == null && !registry.excluded(it) && !registry.refresh(it, true)) {
                            throw SourceException(SourceFailure.UNREACHABLE)
                        }
                    }
                },
                publications = {
                    val repository = OfficialScheduleRepository(app)
                    val cached = repository.snapshot()
                    val now = Instant.now()
                    val checked = cached.checkedAt
                    if ((cached.failed || checked == null || checked < now.minusSeconds(60 * 60) ||
                            checked > now.plusSeconds(5 * 60)) &&
                        !repository.refresh()
                    ) {
                        throw SetupDataUnavailable("Не вдалося перевірити офіційні публікації. Повторіть спробу.")
                    }
                },
                preview = { repo.profileSnapshot(binding, it) },
            )
        }
    }
}
