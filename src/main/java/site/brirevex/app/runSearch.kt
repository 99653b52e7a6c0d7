/*
 * Runs a search after an optional 280 ms debounce, fetches off the main thread and merges songs
 * and categories into the UI state.
 */
package site.brirevex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun AppViewModel.runSearch(immediate: Boolean, nextGenre: String, nextArtist: String, nextTitle: String) {
        // Debounce typing unless the search was requested immediately
        if (!immediate) delay(280)
        // The request runs on the IO dispatcher, and a failed request comes back as an empty
        // SongSearch rather than an exception.
        val result = withContext(Dispatchers.IO) {
            fetchSearchResult(nextGenre, nextArtist, nextTitle)
        }
        // An empty category list keeps the previous categories, so a failed request doesn't wipe
        // them, while songs are always replaced.
        _ui.update { it.copy(search = result.songs, searchCategories = result.categories.ifEmpty { it.searchCategories }) }
    }
