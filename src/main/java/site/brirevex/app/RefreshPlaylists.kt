/*
 * Fetches playlists from the api, giving an empty list on any thrown failure.
 */
package site.brirevex.app

import site.brirevex.app.data.Playlist

internal suspend fun refreshPlaylists(model: AppViewModel): List<Playlist> =
    runCatching { model.api.playlists() }.getOrDefault(emptyList())
