package games.my.mrgs.gdpr.internal

/**
 * Fills the agreement page's placeholders: {{projectId}}, {{publisher}}, {{host}} and one
 * {{key}} per text of the chosen localization.
 */
internal class HtmlPageBuilder(
    private val projectId: String,
    private val publisher: String,
    private val html: String,
    private val host: String?,
    private val localization: Localization?,
) {
    fun buildHtml(): String {
        // Texts first: they may hold the other placeholders themselves.
        var page = html
        // Every occurrence of each placeholder is replaced. Keys with no placeholder change
        // nothing, and a null host becomes an empty string.
        localization?.texts()?.forEach { (key, text) -> page = page.replace("{{$key}}", text) }
        return page
            .replace("{{projectId}}", projectId)
            .replace("{{publisher}}", publisher)
            .replace("{{host}}", host.orEmpty())
    }
}
