// Stand-in for the host's API: links into the host's documentation.
package jetbrains.charisma.misc

enum class DocumentationLink(private val url: String) {
    ROOT("http://localhost/help");

    fun getUrl() = url
}
