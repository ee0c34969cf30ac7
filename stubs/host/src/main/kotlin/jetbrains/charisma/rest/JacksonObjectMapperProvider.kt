// Stand-in for the host's API: the JSON mapper of the host's REST clients.
package jetbrains.charisma.rest

import com.fasterxml.jackson.databind.AnnotationIntrospector
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector
import com.fasterxml.jackson.databind.type.TypeFactory
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationIntrospector
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import javax.ws.rs.ext.ContextResolver
import javax.ws.rs.ext.Provider

@Provider
class JacksonObjectMapperProvider : ContextResolver<ObjectMapper> {
    /** Reads Jackson's and JAXB's property names, and ignores what the classes do not hold. */
    private val mapper = ObjectMapper().registerKotlinModule()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .setAnnotationIntrospector(AnnotationIntrospector.pair(JacksonAnnotationIntrospector(), JaxbAnnotationIntrospector(TypeFactory.defaultInstance())))
    override fun getContext(type: Class<*>?) = mapper
}
