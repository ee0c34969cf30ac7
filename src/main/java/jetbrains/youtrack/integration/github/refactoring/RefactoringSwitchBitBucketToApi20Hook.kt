/*
 * Moves enabled BitBucket integrations from API 1.0 service hooks to API 2.0 hooks as a
 * refactoring. Every read and update runs in its own transient-store transaction. If the first
 * BitBucket server is disabled, the refactoring only marks itself applied. Otherwise each enabled
 * processor is handled in a separate transaction, and a processor that throws during removal or
 * creation is disabled instead of stopping the run.
 */
package jetbrains.youtrack.integration.github.refactoring

import jetbrains.charisma.refactoring.Refactoring
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.integration.github.bitBucketService
import jetbrains.youtrack.integration.github.persistence.XdBitBucketChangesProcessor
import jetbrains.youtrack.integration.github.persistence.XdBitBucketServer
import jetbrains.youtrack.integration.vcs.rest.buildWebTarget
import jetbrains.youtrack.integration.vcs.rest.getStandardHeaders
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.refactoring.XdRefactoring
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.first
import kotlinx.dnq.query.toList
import mu.KLogging
import org.apache.commons.codec.binary.Base64

/**
 * Switch from api 1.0 to 2.0 requires two steps
 * 1. remove old hooks
 * 2. create new hooks
 */
class RefactoringSwitchBitBucketToApi20Hook : XdRefactoring() {

    companion object : KLogging()

    /**
     * False means the framework opens no transaction, so apply opens its own short ones.
     */
    override fun requireTnx(): Boolean = false

    override fun apply(meta: XdApplicationMetaData) {
        val isBitBucketEnabled = DnqUtils.getTransientStore().transactional {
            bitBucketService.isEnabled(XdBitBucketServer.all().first())
        }
        if (!isBitBucketEnabled) {
            DnqUtils.getTransientStore().transactional {
                markApplied()
            }
            return
        }

        val bitBucketUrl = DnqUtils.getTransientStore().transactional {
            XdBitBucketServer.all().first().url
        }

        val processors = DnqUtils.getTransientStore().transactional {
            XdBitBucketChangesProcessor.all().filter(EnabledBitBucketProcessorFilter).toList()
        }

        for (processor in processors) {
            DnqUtils.getTransientStore().transactional {
                val wr = buildWebTarget(bitBucketUrl, null)
                logger.info("Removing hooks for enabled bitbucket integrations as it's target deprecated")
                try {
                    // The old hook id comes from the raw entity property "hookId". Basic auth
                    // encodes "login:password", so login "a" with password "b" sends "Basic YTpi".
                    val response = (
                        wr.path("api/1.0/repositories/${processor.path}/services/${processor.entity.getProperty("hookId")}")
                    ).getStandardHeaders()
                        .header("Authorization", "Basic ${Base64.encodeBase64String("${processor.login}:${processor.password}".toByteArray())}")
                        .delete()

                    // Any returned status, including an error status, is only logged and does not
                    // disable the processor.
                    logger.info("Successfully removed with status ${response.status}")
                } catch (e: Throwable) {
                    // Disabling here also skips the 2.0 hook creation below.
                    processor.enabled = false
                    logger.warn(
                        "Failed to remove hook " +
                            "for integration ${processor.project.name} from repository ${processor.path}"
                    )
                }

                if (processor.enabled) {
                    try {
                        logger.info("Creating hook for api 2.0")
                        bitBucketService.createHook(processor)
                    } catch (e: Throwable) {
                        // This failure is logged with its exception on the shared refactoring log,
                        // not this class's logger.
                        Refactoring.log.error("Failed to create hook into refactoring", e)
                        processor.enabled = false
                    }
                }
            }
        }

        // The refactoring is marked applied even when some processors ended up disabled.
        DnqUtils.getTransientStore().transactional {
            markApplied()
        }
    }
}
