/*
 * Serializable holder of admin, push and pull flags, each false until set.
 */
package jetbrains.youtrack.integration.vcs.rest.github

import java.io.Serializable

class Permissions : Serializable {

    var admin: Boolean = false
    var push: Boolean = false
    var pull: Boolean = false

    companion object {
        /**
         * A fixed id keeps serialized forms compatible across recompiles.
         */
        private const val serialVersionUID = -7716778137240559602L
    }
}
