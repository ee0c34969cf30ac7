// Stand-in for the host's API: the application's life-cycle state.
package jetbrains.youtrack.api.application

enum class ApplicationState { STARTING, RUNNING }

class ApplicationStateHolder {
    @Volatile
    private var state = ApplicationState.STARTING
    fun get() = state
    fun set(state: ApplicationState) {
        this.state = state
    }
}
