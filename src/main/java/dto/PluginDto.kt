package dto

/**
 * plugin_data of a request-history row: `{"data": ...}`.
 * An object of form fields for application-form-plugin, the rule table's JSON text for duplicate-plugin and assessment-plugin.
 */
data class PluginDto(
    val data: Any? = null
)
