/*
 * Supplies the Jackson ObjectMapper bean named "vcsIntegrationsObjectMapper". It reads Kotlin
 * classes, sees properties of any visibility, and skips unknown JSON fields instead of failing.
 */
package jetbrains.youtrack.integration.github.rest

import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.annotation.PropertyAccessor
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.type.TypeFactory
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationIntrospector
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class VcsIntegrationObjectMapperConfiguration {
    @Bean("vcsIntegrationsObjectMapper")
    fun getObjectMapper(): ObjectMapper {
        return ObjectMapper()
            .registerKotlinModule()
            .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.ANY)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setAnnotationIntrospector(JaxbAnnotationIntrospector(TypeFactory.defaultInstance()))
    }
}
