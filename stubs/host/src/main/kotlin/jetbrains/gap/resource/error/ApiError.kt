// Stand-in for the host's API: the JSON body of an error answer.
package jetbrains.gap.resource.error

import com.fasterxml.jackson.annotation.JsonProperty

class ApiError(val error: String, @get:JsonProperty("error_description") val errorDescription: String? = null)
