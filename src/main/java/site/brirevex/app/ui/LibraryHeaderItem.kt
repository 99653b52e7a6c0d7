/*
 * Draws the library header: a title over a row of two equal-width buttons, one for creating a
 * playlist and one for adding a song. Neither button does the work itself. The playlist button
 * either calls onNeedAccount or sets the shared showCreate flag to true, which the owner of that
 * MutableState reads to show its create UI. The song button passes its click straight to
 * onAddSong.
 */
package site.brirevex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import site.brirevex.app.R
import site.brirevex.app.UiState

/**
 * showCreate is owned by the caller and this class only sets it to true; the code that opens the
 * create UI must also reset it to false.
 */
internal class LibraryHeaderItem(
    private val state: UiState,
    private val onNeedAccount: () -> Unit,
    private val onAddSong: () -> Unit,
    private val showCreate: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.Content() {
        // The 20.dp horizontal padding matches the content padding of the home row, so header and
        // rows line up at the left edge.
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp)) {
            Text("Your Library", style = MaterialTheme.typography.headlineMedium)
            Row(
                Modifier.fillMaxWidth().padding(top = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Guests are sent to onNeedAccount and showCreate stays unchanged; only signed-in
                // users set the flag that opens playlist creation.
                Button(
                    onClick = { if (state.me.guest) onNeedAccount() else showCreate.value = true },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = gold, contentColor = Color(0xFF1A1408)),
                    contentPadding = PaddingValues(horizontal = 8.dp),
                ) {
                    Icon(
                        painterResource(R.drawable.w_plus),
                        null,
                        Modifier.size(14.dp),
                    )
                    Spacer(Modifier.width(6.dp))
                    Text("Playlist", maxLines = 1, softWrap = false, textAlign = TextAlign.Center)
                }
                // The song button has no guest check and hands every click to onAddSong, so any
                // sign-in gate for adding songs has to be inside that callback.
                Button(
                    onClick = onAddSong,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = panel, contentColor = gold),
                    contentPadding = PaddingValues(horizontal = 8.dp),
                ) {
                    Icon(
                        painterResource(R.drawable.w_plus),
                        null,
                        Modifier.size(13.dp),
                    )
                    Spacer(Modifier.width(5.dp))
                    // maxLines = 1 and softWrap = false keep each label on one line when
                    // weight(1f) leaves each button only half the row.
                    Text("Song", maxLines = 1, softWrap = false, textAlign = TextAlign.Center)
                }
            }
        }
    }
}
