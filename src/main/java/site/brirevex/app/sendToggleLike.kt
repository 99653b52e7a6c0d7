/*
 * Passes the song id to the api's toggleLike and returns its result unchanged.
 */
package site.brirevex.app

internal suspend fun AppViewModel.sendToggleLike(songId: Int) = api.toggleLike(songId)
