// Stand-in for the host program: the few admin calls through which the host calls the plug-in, each in one transaction.
// The caller is the seed user named by the X-User header, the admin by default.
package standin.host

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.charisma.persistent.LoggedInUser
import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.charisma.service.XdUserGroupMergeHandler
import jetbrains.charisma.wiki.WikiIssueLinkProvider
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.gap.resource.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.mapping.TypeMapping
import jetbrains.youtrack.integration.gaprest.ChangesProcessorAware
import jetbrains.youtrack.integration.github.persistence.XdVcsHostingChangesProcessor
import jetbrains.youtrack.integration.github.persistence.XdVcsHostingServer
import jetbrains.youtrack.integration.github.rest.VcsHostingChangesProcessor
import jetbrains.youtrack.integration.github.rest.VcsHostingServer
import jetbrains.youtrack.integration.persistence.XdVcsChange
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.vcs.CommonChangeDTO
import jetbrains.youtrack.persistent.ProjectCloneHandler
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.toList
import kotlinx.dnq.toXd
import javax.ws.rs.DELETE
import javax.ws.rs.ForbiddenException
import javax.ws.rs.GET
import javax.ws.rs.HeaderParam
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.MediaType
import kotlin.reflect.KClass
import kotlin.reflect.full.memberProperties

@Path("/")
@Produces(MediaType.APPLICATION_JSON)
class ApiResource(private val store: TransientEntityStore) {
    private val mapper = ObjectMapper()

    private fun <T> transaction(user: String?, block: () -> T): T {
        LoggedInUser.login.set(user)
        try {
            return store.transactional(block = block)
        } finally {
            LoggedInUser.login.remove()
        }
    }

    private fun <T> call(user: String?, block: () -> T): String = mapper.writeValueAsString(transaction(user, block))

    /** Shows the processor as it is once the change, and what the listeners did, is committed. */
    private fun afterCommit(user: String?, block: () -> VcsHostingChangesProcessor): String {
        val id = transaction(user) { block().id!! }
        return call(user) { processorView(processor(id)) }
    }

    private fun mapping(name: String) = ServiceLocator.getBean(name) as TypeMapping

    private fun entityById(id: String) = store.getEntity(id.substringAfter('-').toLongOrNull() ?: -1) ?: throw NotFoundException("No entity $id")

    private fun processor(id: String) = mapping("vcsHostingProcessorsTypeMapping").wrap(entityById(id)) as VcsHostingChangesProcessor

    private fun server(id: String) = mapping("vcsHostingServersTypeMapping").wrap(entityById(id)) as VcsHostingServer<*>

    private fun issue(id: String) = XdIssue.all().asSequence().firstOrNull { it.idReadable == id } ?: throw NotFoundException("No issue $id")

    private fun group(name: String) = XdUserGroup.all().asSequence().firstOrNull { it.name == name } ?: throw NotFoundException("No group $name")

    private fun <T> beans(type: Class<T>) = ServiceLocator.context.getBeansOfType(type).values

    @GET
    @Path("vcsServers")
    fun servers(@HeaderParam("X-User") user: String?) = call(user) {
        XdVcsHostingServer.all().toList().map { serverView(mapping("vcsHostingServersTypeMapping").wrap(it.entity) as VcsHostingServer<*>) }
    }

    @POST
    @Path("vcsServers/{id}")
    fun updateServer(@HeaderParam("X-User") user: String?, @PathParam("id") id: String, body: String) = call(user) {
        val server = server(id)
        val pojo = toPojo(mapper.readTree(body), server.javaClass)
        if (!server.canUpdate()) throw ForbiddenException("Can not update the server")
        server.javaClass.kotlin.memberProperties.filter { it.name in pojo.pojoValues }.forEach {
            if (!server.canUpdateProperty(it)) throw ForbiddenException("Can not update ${it.name}")
        }
        server.updateFrom(pojo)
        serverView(server)
    }

    @DELETE
    @Path("vcsServers/{id}")
    fun deleteServer(@HeaderParam("X-User") user: String?, @PathParam("id") id: String) = call(user) {
        val server = server(id)
        if (!server.canDelete()) throw ForbiddenException("Can not delete the server")
        server.changesProcessors.toList().forEach { it.xdEntity.delete() }
        server.xdEntity.delete()
        mapOf("deleted" to id)
    }

    @GET
    @Path("vcsChangesProcessors")
    fun processors(@HeaderParam("X-User") user: String?) = call(user) {
        XdVcsChangeProcessor.all().toList().mapNotNull { p -> beans(ChangesProcessorAware::class.java).firstOrNull { it.match(p) }?.wrap(p) }
            .map { processorView(it as VcsHostingChangesProcessor) }
    }

    /** Creates a stored processor of the type the body names and updates it from the body. */
    @POST
    @Path("vcsChangesProcessors")
    fun createProcessor(@HeaderParam("X-User") user: String?, body: String) = afterCommit(user) {
        val pojo = toPojo(mapper.readTree(body), VcsHostingChangesProcessor::class.java)
        val created = (XodusDatabase.storedTypeOf(pojo.javaClass) as XdNaturalEntityType<*>).new()
        val processor = mapping("vcsHostingProcessorsTypeMapping").wrap(created.entity) as VcsHostingChangesProcessor
        processor.updateFrom(pojo)
        processor
    }

    @POST
    @Path("vcsChangesProcessors/{id}")
    fun updateProcessor(@HeaderParam("X-User") user: String?, @PathParam("id") id: String, body: String) = afterCommit(user) {
        val processor = processor(id)
        val pojo = toPojo(mapper.readTree(body), processor.javaClass)
        if (!processor.canUpdate()) throw ForbiddenException("Can not update the changes processor")
        processor.updateFrom(pojo)
        processor
    }

    @DELETE
    @Path("vcsChangesProcessors/{id}")
    fun deleteProcessor(@HeaderParam("X-User") user: String?, @PathParam("id") id: String) = call(user) {
        val processor = processor(id)
        if (!processor.canUpdate()) throw ForbiddenException("Can not delete the changes processor")
        processor.xdEntity.delete()
        mapOf("deleted" to id)
    }

    @GET
    @Path("vcsChangesProcessors/{id}/commits/{hash}")
    fun commit(@HeaderParam("X-User") user: String?, @PathParam("id") id: String, @PathParam("hash") hash: String) = call(user) {
        val processor = processor(id).xdEntity
        changeView(processor.getService().getCommit(processor, hash) ?: throw NotFoundException("No commit $hash"))
    }

    @POST
    @Path("notificationsConfig")
    fun notificationsConfig(@HeaderParam("X-User") user: String?, body: String) = call(user) {
        xdNotificationsConfig.baseUrl = mapper.readTree(body)["baseUrl"].asText()
        mapOf("baseUrl" to xdNotificationsConfig.baseUrl)
    }

    /** The issue with its VCS changes, as the services show stored changes. */
    @GET
    @Path("issues/{id}")
    fun issueView(@HeaderParam("X-User") user: String?, @PathParam("id") id: String) = call(user) {
        val issue = issue(id)
        val changes = XdVcsChange.all().asSequence().filter { issue in it.issues }.map { change ->
            changeView((change.processor as XdVcsHostingChangesProcessor).getService().toDto(change))
        }
        mapOf("id" to issue.idReadable, "summary" to issue.summary, "vcsChanges" to changes.toList())
    }

    /** What the host's issue link providers make of a commit hash in the issue. */
    @GET
    @Path("issues/{id}/commitLinks/{sha}")
    fun commitLink(@HeaderParam("X-User") user: String?, @PathParam("id") id: String, @PathParam("sha") sha: String) = call(user) {
        val issue = issue(id).entity
        val provider = beans(WikiIssueLinkProvider::class.java).firstOrNull { it.canCreateLink(issue, sha) }
        mapOf("link" to provider?.createLink(issue, sha), "text" to sha)
    }

    @POST
    @Path("projects/{shortName}/clone")
    fun cloneProject(@HeaderParam("X-User") user: String?, @PathParam("shortName") shortName: String, body: String) = call(user) {
        val source = XdProject.all().asSequence().firstOrNull { it.shortName == shortName } ?: throw NotFoundException("No project $shortName")
        val json = mapper.readTree(body)
        val target = XdProject.new { this.shortName = json["shortName"].asText(); name = json["name"]?.asText() }
        beans(ProjectCloneHandler::class.java).forEach { it.clone(source, target) }
        mapOf("shortName" to target.shortName, "name" to target.name)
    }

    @POST
    @Path("groups/{name}/merge")
    fun mergeGroup(@HeaderParam("X-User") user: String?, @PathParam("name") name: String, @QueryParam("into") into: String) = call(user) {
        val from = group(name)
        val to = group(into)
        beans(XdUserGroupMergeHandler::class.java).forEach { it.groupMerged(from, to) }
        from.users.toList().forEach { to.users.add(it) }
        from.delete()
        mapOf("merged" to name, "into" to into)
    }

    @DELETE
    @Path("groups/{name}")
    fun deleteGroup(@HeaderParam("X-User") user: String?, @PathParam("name") name: String, @QueryParam("successor") successor: String) = call(user) {
        val deleted = group(name)
        beans(XdUserGroupMergeHandler::class.java).forEach { it.groupDeleted(deleted, group(successor)) }
        deleted.delete()
        mapOf("deleted" to name)
    }

    @GET
    @Path("groups/{name}/usages")
    fun groupUsages(@HeaderParam("X-User") user: String?, @PathParam("name") name: String) = call(user) {
        val group = group(name)
        mapOf("hasUsages" to beans(XdUserGroupMergeHandler::class.java).any { it.hasUsages(group) })
    }

    private fun serverView(server: VcsHostingServer<*>) = mapOf(
        "id" to server.id, "\$type" to server.`$type`, "url" to server.url, "enabled" to server.enabled, "predefined" to server.isPredefined)

    private fun processorView(p: VcsHostingChangesProcessor) = mapOf(
        "id" to p.id, "\$type" to p.`$type`, "project" to p.project?.shortName, "path" to p.path,
        "branchSpecification" to p.branchSpecification, "enabled" to p.enabled, "hookId" to p.xdEntity.hookId,
        "server" to p.server?.url)

    private fun changeView(dto: CommonChangeDTO) = mapOf(
        "version" to dto.version, "message" to dto.comment, "branch" to dto.branch, "date" to dto.date,
        "user" to dto.user?.login, "vcsUserName" to dto.vcsUserName, "noUserReason" to dto.noUserReason?.name)

    /**
     * A pojo of the class the JSON's `$type` names, or of the given class; nested objects become
     * pojos of their property's class, and a list element naming a stored entity by id is that entity.
     */
    private fun <T : DatabaseEntity> toPojo(json: JsonNode, type: Class<T>): T {
        val cls = json["\$type"]?.asText()?.let { name -> restClasses().firstOrNull { it.simpleName == name && type.isAssignableFrom(it) } } ?: type
        @Suppress("UNCHECKED_CAST")
        val pojo = cls.getDeclaredConstructor().newInstance() as T
        json.fields().forEach { (name, value) ->
            if (name == "\$type") return@forEach
            if (name == "id") {
                pojo.pojoValues["id"] = value.asText(); return@forEach
            }
            val property = cls.kotlin.memberProperties.firstOrNull { it.name == name } ?: throw IllegalArgumentException("Unknown property $name")
            val propertyClass = property.returnType.classifier as? KClass<*>
            pojo.pojoValues[name] = when {
                value.isNull -> null
                value.isArray -> value.map { XodusDatabase.wrap(entityById(it["id"].asText())) }.toMutableList()
                propertyClass != null && DatabaseEntity::class.java.isAssignableFrom(propertyClass.java) ->
                    @Suppress("UNCHECKED_CAST") toPojo(value, propertyClass.java as Class<DatabaseEntity>)
                propertyClass == Long::class -> value.asLong()
                propertyClass == Boolean::class -> value.asBoolean()
                else -> value.asText()
            }
        }
        return pojo
    }

    private fun restClasses(): List<Class<out Entity>> = beans(TypeMapping::class.java).flatMap { it.allTypes } + XodusDatabase.hostTypes.keys
}
