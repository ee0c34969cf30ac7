// Stand-in for the host program: it does the host's part of loading the plug-in, so that the plug-in runs here.
// Settings: host.port (default 8090), host.seed (default stubs/host/seed.json).
package standin.host

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpServer
import jetbrains.charisma.event.EventIssueListener
import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.TransientStores
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.api.application.ApplicationStateHolder
import jetbrains.youtrack.config.CentralManager
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.ssl.StorageEntry
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.mappers.IllegalArgumentExceptionMapper
import jetbrains.youtrack.gaprest.mappers.LogicExceptionMapper
import jetbrains.youtrack.gaprest.mappers.ServerErrorMapper
import jetbrains.youtrack.gaprest.mappers.WebApplicationExceptionMapper
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.security.UserGroup
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModel
import kotlinx.dnq.query.first
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.toXd
import org.glassfish.hk2.utilities.binding.AbstractBinder
import org.glassfish.jersey.jdkhttp.JdkHttpHandlerContainer
import org.glassfish.jersey.server.ContainerFactory
import org.glassfish.jersey.server.ResourceConfig
import org.glassfish.jersey.server.model.Invocable
import org.glassfish.jersey.server.spi.internal.ResourceMethodInvocationHandlerProvider
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider
import org.springframework.context.support.GenericXmlApplicationContext
import org.springframework.core.type.filter.AssignableTypeFilter
import java.io.File
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.net.InetSocketAddress
import javax.ws.rs.ext.ExceptionMapper

/** A running host: its address, its Spring context and its store. */
class Host(val server: HttpServer, val context: GenericXmlApplicationContext, val store: TransientEntityStore) {
    val port get() = server.address.port
    val url get() = "http://localhost:$port"

    fun stop() {
        server.stop(0)
        context.close()
    }
}

object HostMain {
    const val PLUGIN_RESOURCE = "classpath:META-INF/vcs-hosting-plugin.xml"

    @JvmStatic
    fun main(args: Array<String>) {
        val host = start(Integer.getInteger("host.port", 8090), System.getProperty("host.seed", "stubs/host/seed.json"))
        println("Host stand-in serving on ${host.url}")
    }

    /** Starts a host with a new store loaded from the seed file; port 0 takes a free port. */
    fun start(port: Int, seedFile: String): Host {
        val store = TransientEntityStore()
        TransientStores.current = store
        registerEntityTypes()
        XodusDatabase.hostTypes.putAll(mapOf(Project::class.java to XdProject, UserGroup::class.java to XdUserGroup, StorageEntry::class.java to XdStorageEntry))
        val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
        val url = "http://localhost:${server.address.port}"
        store.transactional {
            loadSeed(ObjectMapper().readTree(File(seedFile)))
            xdNotificationsConfig.run { if (baseUrl == null) baseUrl = url }
        }

        val context = GenericXmlApplicationContext()
        ServiceLocator.context = context
        val stateHolder = ApplicationStateHolder()
        context.beanFactory.registerSingleton("eventsMultiplexer", store.eventsMultiplexer)
        context.beanFactory.registerSingleton("applicationStateHolder", stateHolder)
        context.beanFactory.registerSingleton("centralManager", CentralManager())
        context.beanFactory.registerSingleton("eventIssueListener", EventIssueListener())
        context.load(PLUGIN_RESOURCE)
        context.refresh()

        runRefactorings(context, store)
        store.transactional { xdNotificationsConfig.baseUrl = url }
        stateHolder.set(ApplicationState.RUNNING)

        val mappers = context.getBeansOfType(ExceptionMapper::class.java).values +
            listOf(WebApplicationExceptionMapper(), IllegalArgumentExceptionMapper(), LogicExceptionMapper(), ServerErrorMapper())
        val plugin = ResourceConfig().apply {
            context.getBeansWithAnnotation(javax.ws.rs.Path::class.java).values.filter { it is Resource }.forEach { register(it) }
            mappers.forEach { register(it) }
            register(TransactionBinder(store))
        }
        val api = ResourceConfig().apply {
            register(ApiResource(store))
            mappers.forEach { register(it) }
        }
        server.createContext("/rest", ContainerFactory.createContainer(JdkHttpHandlerContainer::class.java, plugin))
        server.createContext("/api", ContainerFactory.createContainer(JdkHttpHandlerContainer::class.java, api))
        server.start()
        return Host(server, context, store)
    }

    /** Loads the classes of every stored type, so that the store knows their names. */
    private fun registerEntityTypes() {
        val scanner = object : ClassPathScanningCandidateComponentProvider(false) {
            override fun isCandidateComponent(beanDefinition: org.springframework.beans.factory.annotation.AnnotatedBeanDefinition) = true
        }
        scanner.addIncludeFilter(AssignableTypeFilter(XdEntity::class.java))
        val classes = listOf("jetbrains", "kotlinx").flatMap { scanner.findCandidateComponents(it) }.map { Class.forName(it.beanClassName) }
        XdModel.registerClasses(classes)
    }

    /** Runs each registered refactoring not yet applied, in the registration's order. */
    private fun runRefactorings(context: GenericXmlApplicationContext, store: TransientEntityStore) {
        for (refactoring in context.getBeansOfType(XdRefactoring::class.java).values) {
            val meta = store.transactional { XdApplicationMetaData.all().first() }
            if (store.transactional { refactoring.isApplied(meta) }) continue
            if (refactoring.requireTnx()) store.transactional { refactoring.apply(meta) } else refactoring.apply(meta)
        }
    }

    /**
     * The seed: users (login, email, permissions), groups (name, allUsersGroup, users), projects
     * (shortName, name, assigneeGroups, issues as summaries) and stored entities of any type
     * ({"key", "type", "properties", "links": {name: [keys]}}), where a key is an entity's own key,
     * `user:LOGIN`, `group:NAME` or `project:SHORTNAME`.
     */
    private fun loadSeed(seed: JsonNode) {
        val keys = HashMap<String, Entity>()
        seed["users"]?.forEach { u ->
            keys["user:${u["login"].asText()}"] = XdUser.new {
                login = u["login"].asText(); email = u["email"]?.asText(); permissions = u["permissions"]?.asText()
            }.entity
        }
        seed["groups"]?.forEach { g ->
            keys["group:${g["name"].asText()}"] = XdUserGroup.new {
                name = g["name"].asText(); allUsersGroup = g["allUsersGroup"]?.asBoolean() ?: false
                g["users"]?.forEach { users.add(keys.getValue("user:${it.asText()}").toXd()) }
            }.entity
        }
        seed["projects"]?.forEach { p ->
            val project = XdProject.new {
                shortName = p["shortName"].asText(); name = p["name"]?.asText() ?: shortName
                p["assigneeGroups"]?.forEach { assigneeGroups.add(keys.getValue("group:${it.asText()}").toXd()) }
            }
            keys["project:${project.shortName}"] = project.entity
            p["issues"]?.forEachIndexed { i, summary ->
                XdIssue.new { this.project = project; numberInProject = i + 1L; this.summary = summary.asText() }
            }
        }
        val stored = seed["entities"]?.toList().orEmpty()
        stored.forEach { e -> keys[e["key"].asText()] = TransientStores.current.newEntity(e["type"].asText()) }
        stored.forEach { e ->
            val entity = keys.getValue(e["key"].asText())
            e["properties"]?.fields()?.forEach { (name, value) ->
                entity.setProperty(name, when {
                    value.isBoolean -> value.asBoolean()
                    value.isIntegralNumber -> value.asLong()
                    else -> value.asText()
                })
            }
            e["links"]?.fields()?.forEach { (name, targets) -> targets.forEach { entity.addLink(name, keys.getValue(it.asText())) } }
        }
        if (XdNotificationsConfig.all().isEmpty()) XdNotificationsConfig.new { }
        if (XdApplicationMetaData.all().isEmpty()) XdApplicationMetaData.new { }
    }
}

/** Runs each call of a resource marked @Transactional in one transaction. */
private class TransactionBinder(private val store: TransientEntityStore) : AbstractBinder() {
    override fun configure() {
        bind(ResourceMethodInvocationHandlerProvider { method: Invocable ->
            if (!method.handler.handlerClass.isAnnotationPresent(Transactional::class.java)) null
            else InvocationHandler { target, m, args ->
                try {
                    store.transactional { m.invoke(target, *(args ?: emptyArray())) }
                } catch (e: InvocationTargetException) {
                    throw e
                } catch (e: Throwable) {
                    throw InvocationTargetException(e)
                }
            }
        }).to(ResourceMethodInvocationHandlerProvider::class.java)
    }
}
