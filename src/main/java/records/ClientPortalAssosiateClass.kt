/*
 * Serializable record holding a client portal association's label, API name, description, id and
 * disabled flag.
 */
package records

import kotlinx.serialization.Serializable

@Serializable
data class ClientPortalAssosiateClass(
    val apiName: String,
    val description: String,
    val disabled: Boolean,
    val label: String,
    val id: String,
)
