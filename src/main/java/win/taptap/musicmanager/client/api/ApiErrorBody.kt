package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorBody(val error: ApiError? = null)
