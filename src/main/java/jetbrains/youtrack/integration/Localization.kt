/*
 * Defines the localization keys and messages for the VCS hosting integration in a single object
 * that acts as a LocalizationMessagesContainer. One key is a raw string constant, and each of the
 * other messages is a property delegated to a localize helper that is given its key.
 */
package jetbrains.youtrack.integration

import jetbrains.youtrack.api.l10n.LocalizationMessagesContainer
import jetbrains.youtrack.api.l10n.localize0
import jetbrains.youtrack.api.l10n.localize1
import jetbrains.youtrack.api.l10n.localize2
import jetbrains.youtrack.api.l10n.localizeInServer1

object Localization: LocalizationMessagesContainer {
    /**
     * Declared as a const string key rather than a delegated message, so it is a compile-time
     * constant and can be used where one is required, such as in annotation arguments.
     */
    const val incorrectURL = "jetbrains.youtrack.integration.incorrect_url"

    val invalidRepositoryFormat by localize1("jetbrains.youtrack.integration.github.invalid_repository_format")
    /**
     * This is the only message that uses localizeInServer1, and its key has no
     * jetbrains.youtrack.integration prefix.
     */
    val bitbucketHookDescription by localizeInServer1("BitBucket.hook.description")
    val youAreNotAllowedToAddNewConnectionsToVcsServers by localize0("jetbrains.youtrack.integration.hostedVcs.you_are_not_allowed_to_add_new_connections")
    val wrongServerType by localize2("jetbrains.youtrack.integration.hostedVcs.wrong_server_type_selected")
    val entityNotFoundCheckRepositoryURL by localize0("jetbrains.youtrack.integration.bitbucket_server.entityNotFoundCheckRepositoryURL")
}
