/*
 * Adds one song to one playlist through the model's api.
 */
package site.brirevex.app

internal suspend fun addCurrentTo(model: AppViewModel, playlistId: Int, songId: Int) {
    model.api.addToPlaylist(playlistId, songId)
}
