package site.brirevex.app

import site.brirevex.app.data.SongSearch

// Falls back to an empty result when the request fails
internal suspend fun AppViewModel.fetchSearchResult(nextGenre: String, nextArtist: String, nextTitle: String) =
        runCatching { api.search(nextGenre, nextArtist, nextTitle) }.getOrElse { SongSearch() }
