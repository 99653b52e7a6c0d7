/*
 * Adds the extra song to the newly created playlist by its id.
 */
package site.brirevex.app

import site.brirevex.app.data.Playlist

internal suspend fun addExtraToCreated(model: AppViewModel, created: Playlist, extraId: Int) {
    model.api.addToPlaylist(created.id, extraId)
}
