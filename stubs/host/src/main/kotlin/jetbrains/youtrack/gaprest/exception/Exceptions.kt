// Stand-in for the host's API: REST errors whose message is a message key with its arguments.
package jetbrains.youtrack.gaprest.exception

import jetbrains.youtrack.api.l10n.localizer
import javax.ws.rs.BadRequestException
import javax.ws.rs.ForbiddenException

class LocalizedBadRequestException(val id: String, vararg args: Any?) : BadRequestException(localizer.localizedMsg(id, *args))

class LocalizedForbiddenException(val id: String, vararg args: Any?) : ForbiddenException(localizer.localizedMsg(id, *args))
