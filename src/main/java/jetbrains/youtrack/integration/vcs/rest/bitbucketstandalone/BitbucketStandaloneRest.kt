package jetbrains.youtrack.integration.vcs.rest.bitbucketstandalone

import com.fasterxml.jackson.databind.ObjectMapper

import jetbrains.springframework.configuration.runtime.ServiceLocator

/**
 * The custom getter looks up the bean on every access and caches nothing.
 */
val objectMapper: ObjectMapper
    get() {
        val objectMapperName = "vcsIntegrationsObjectMapper"
        return ServiceLocator.getBean(objectMapperName) as ObjectMapper
    }
