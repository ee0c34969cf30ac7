// Stand-in for the host's API: the listener of issue events, which can be told to ignore a thread's changes.
package jetbrains.charisma.event

interface IEventIssueListener {
    fun addIgnoreThread()
    fun removeIgnoreThread()
}

class EventIssueListener : IEventIssueListener {
    private val ignored = ThreadLocal<Boolean>()
    override fun addIgnoreThread() = ignored.set(true)
    override fun removeIgnoreThread() = ignored.remove()
}
