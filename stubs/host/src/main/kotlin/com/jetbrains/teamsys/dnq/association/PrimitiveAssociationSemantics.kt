// Stand-in for the host's API: untyped access to stored properties.
package com.jetbrains.teamsys.dnq.association

import jetbrains.exodus.entitystore.Entity

object PrimitiveAssociationSemantics {
    @JvmStatic
    fun set(entity: Entity, name: String, value: Comparable<*>?) = entity.setProperty(name, value)

    @JvmStatic
    fun get(entity: Entity, name: String, type: Class<*>, default: Any?): Any? = entity.getProperty(name)?.takeIf { type.isInstance(it) } ?: default
}
