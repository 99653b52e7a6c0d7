/*
 * Creates a playlist with the given title through the api and returns it.
 */
package site.brirevex.app

import site.brirevex.app.data.Playlist

internal suspend fun createRemotePlaylist(model: AppViewModel, title: String): Playlist =
    model.api.createPlaylist(title)
