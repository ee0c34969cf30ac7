// Stand-in for the host's API: bean lookup in the host's Spring context.
package jetbrains.springframework.configuration.runtime

import org.springframework.context.ApplicationContext

object ServiceLocator {
    @Volatile
    lateinit var context: ApplicationContext

    @JvmStatic
    fun getBean(name: String): Any = context.getBean(name)
}
