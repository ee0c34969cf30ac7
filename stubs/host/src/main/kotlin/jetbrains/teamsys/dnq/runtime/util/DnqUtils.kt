// Stand-in for the host's API: access to the host's store.
package jetbrains.teamsys.dnq.runtime.util

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.TransientStores

object DnqUtils {
    @JvmStatic
    fun getTransientStore(): TransientEntityStore = TransientStores.current
}
