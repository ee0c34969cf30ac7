// Stand-in for the host's API: marks a REST resource whose calls each run in one transaction.
package jetbrains.mps.webr.rpc.rest.filter.runtime

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Transactional
