// Stand-in for the host's API: HTML escaping.
package jetbrains.mps.gtext.runtime

object BaseHtmlStringUtil {
    @JvmStatic
    fun html(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
