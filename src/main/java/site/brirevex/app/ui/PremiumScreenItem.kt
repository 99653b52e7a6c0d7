/*
 * Renders the top item of the Premium list: a sign-in form for guests, then a bordered card
 * summarizing the current plan and daily downloads, then a donation heading whenever offers exist.
 * Everything shown comes from the UiState passed in. The email and password text live in
 * MutableState holders owned by the caller. Each keystroke writes into those holders, and the
 * login button passes their current values to onLogin.
 */
package site.brirevex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import site.brirevex.app.UiState
import site.brirevex.app.data.Plan

/** Top item of the Premium list: sign-in form for guests, the current access card
 * and, when there are offers, the donation header. */
class PremiumScreenItem(
    private val state: UiState,
    private val onLogin: (email: String, password: String) -> Unit,
    private val offers: List<Plan>,
    private val email: MutableState<String>,
    private val password: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text("Premium", style = MaterialTheme.typography.headlineMedium)
        // The guest form and the short donation note are exclusive branches. A guest with offers
        // sees the form but not the note, while a signed-in user with no offers sees neither.
        if (state.me.guest) {
            Text("Listen and like without an account. Sign in to save playlists and keep your plan.", color = muted, modifier = Modifier.padding(top = 6.dp, bottom = 16.dp))
            field(email.value, { email.value = it }, "Email")
            Spacer(Modifier.height(12.dp))
            // PasswordVisualTransformation only masks what is drawn, so password.value still holds
            // the plain text that is sent to onLogin.
            OutlinedTextField(
                value = password.value,
                onValueChange = { password.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Password") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
                colors = fieldColors()
            )
            // A null, empty or whitespace-only message shows nothing, so clearing the error only
            // needs a blank message in state.
            state.message?.takeIf { it.isNotBlank() }?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 12.dp)) }
            // The email is trimmed but the password is sent exactly as typed. The button stays
            // disabled while state.loading is true or either field is blank. For example, an email
            // of "  " counts as blank and keeps it disabled.
            Button(
                onClick = { onLogin(email.value.trim(), password.value) },
                enabled = !state.loading && email.value.isNotBlank() && password.value.isNotBlank(),
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp).height(48.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = gold, contentColor = Color(0xFF1A1408))
            ) { ButtonLabel(state, "LOGIN") }
            Spacer(Modifier.height(20.dp))
        } else if (offers.isNotEmpty()) {
            Text("One secure PayPal donation. There is no automatic renewal.", color = muted, modifier = Modifier.padding(top = 6.dp, bottom = 20.dp))
        }
        Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(panel).border(1.dp, line, RoundedCornerShape(22.dp)).padding(20.dp)) {
            Column {
                Text("Current access", color = gold, fontSize = 11.sp, letterSpacing = 1.sp)
                // A non-null plan name always wins. Without one, guest false gives "Free account"
                // and guest true gives "Guest".
                Text(state.me.plan ?: if (state.me.guest) "Guest" else "Free account", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.padding(top = 6.dp))
                // Only the premium flag picks this branch. Within it, a null expiresAt shows the
                // non-expiring text instead of a date.
                if (state.me.premium) {
                    Text(state.me.expiresAt?.let { "Active until $it" } ?: "Staff or member access does not expire.", color = ink, modifier = Modifier.padding(top = 8.dp))
                    Text("Unlimited Sing Along and Sermons are unlocked.", color = muted, modifier = Modifier.padding(top = 8.dp))
                } else {
                    Text(
                        if (state.me.guest) "Guest. Like songs on this phone. Sign in to keep playlists and a membership."
                        else "Free account. Sing Along 10 songs a day. Sermons stay locked until you choose a plan.",
                        color = muted,
                        modifier = Modifier.padding(top = 8.dp)
                    )
                }
                // The numbers are shown as stored, with no clamping. For example, downloadsLeft 3
                // and downloadLimit 10 read "3 downloads left today of 10".
                Text("${state.me.downloadsLeft} downloads left today of ${state.me.downloadLimit}", color = gold2, modifier = Modifier.padding(top = 12.dp))
            }
        }

        // Unlike the note at the top, this heading appears for guests and signed-in users alike
        // whenever offers is non-empty.
        if (offers.isNotEmpty()) {
            Text("Support BrireVexID", color = gold, fontSize = 11.sp, letterSpacing = 1.sp, modifier = Modifier.padding(top = 28.dp))
            Text("Choose your donation", color = ink, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp, bottom = 4.dp))
            Text("The same donations as the website. One-time PayPal donation, no automatic renewal.", color = muted, fontSize = 13.sp)
        }
    }
}
