// Stand-in for the host's API: permissions and operations.
package jetbrains.youtrack.core.security

enum class Permission { READ_PROJECT, UPDATE_PROJECT }

enum class Operation { READ, UPDATE }
