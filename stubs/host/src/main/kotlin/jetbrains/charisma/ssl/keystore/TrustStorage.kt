// Stand-in for the host's API: the host's trust storage.
package jetbrains.charisma.ssl.keystore

import jetbrains.youtrack.core.ssl.TrustStorage

val trustStorage = TrustStorage(null)
