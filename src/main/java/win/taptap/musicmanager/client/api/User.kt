/*
 * A serializable value holding a user's name and admin flag.
 */
package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

@Serializable
data class User(
    val name: String,
    val admin: Boolean
)
