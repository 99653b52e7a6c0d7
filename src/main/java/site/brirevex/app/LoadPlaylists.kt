/*
 * Fetches playlists from the api, giving an empty list if the call throws.
 */
package site.brirevex.app

import site.brirevex.app.data.Playlist

internal suspend fun loadPlaylists(model: AppViewModel): List<Playlist> =
    runCatching { model.api.playlists() }.getOrDefault(emptyList())
