/*
 * Creates a playlist on the server, optionally adds a song, then replaces the temporary entry with
 * id tempId in the ui state.
 */
package site.brirevex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun createPlaylist(
    addCurrent: Boolean,
    extraId: Int?,
    model: AppViewModel,
    title: String,
    tempId: Int,
) {
    try {
        val created = withContext(Dispatchers.IO) { createRemotePlaylist(model, title) }
        // The song is added only when addCurrent is true and extraId is non-null.
        if (addCurrent && extraId != null) {
            withContext(Dispatchers.IO) { addExtraToCreated(model, created, extraId) }
        }
        val refreshed = withContext(Dispatchers.IO) { loadPlaylists(model) }
        // Drop the temporary entry; prefer the server list if it already holds the new playlist.
        model._ui.update { state ->
            val playlists = state.playlists.filterNot { it.id == tempId }
            // loadPlaylists returns an empty list on failure, so the local list plus created is
            // kept then.
            state.copy(playlists = if (refreshed.any { it.id == created.id }) refreshed else playlists + created)
        }
    } catch (e: Exception) {
        // A failure in create or add removes the temporary entry and shows the error.
        model._ui.update { state ->
            state.copy(
                playlists = state.playlists.filterNot { it.id == tempId },
                message = e.message ?: "Could not create playlist.",
            )
        }
    }
}
