package jetbrains.youtrack.integration.misc

/**
 * Branch specifications: one rule a line, "+:pattern" to include and "-:pattern" to exclude
 * (a line without a sign includes). A pattern may hold one "*", which matches any text.
 */
object BranchSpec {
    private const val HEADS = "refs/heads/"

    /**
     * The logical name of the branch, or null when no rule includes it or a rule excludes it.
     * With a "*" the logical name is the text the star matched, otherwise the branch name itself.
     * A branch and a pattern also match when they differ only in a "refs/heads/" prefix.
     */
    @JvmStatic
    fun match(spec: String, branchName: String): String? {
        var included: String? = null
        for (line in spec.lines().map { it.trim() }.filter { it.isNotEmpty() }) {
            val exclude = line.startsWith("-:")
            val pattern = if (exclude || line.startsWith("+:")) line.substring(2).trim() else line
            val logical = matchPattern(pattern, branchName) ?: continue
            if (exclude) {
                return null
            }
            if (included == null) {
                included = logical
            }
        }
        return included
    }

    private fun matchPattern(pattern: String, branchName: String): String? {
        val patterns = listOf(pattern, pattern.removePrefix(HEADS)).distinct()
        val names = listOf(branchName, branchName.removePrefix(HEADS)).distinct()
        for (p in patterns) {
            val star = p.indexOf('*')
            if (star < 0) {
                if (p in names) {
                    return branchName
                }
                continue
            }
            val prefix = p.substring(0, star)
            val suffix = p.substring(star + 1)
            names.firstOrNull { it.length >= prefix.length + suffix.length && it.startsWith(prefix) && it.endsWith(suffix) }
                ?.let { return it.substring(prefix.length, it.length - suffix.length) }
        }
        return null
    }
}
