// Stand-in for the host's API: marks a REST resource of a plug-in.
package jetbrains.mps.webr.rpc.rest.runtime

interface Resource
