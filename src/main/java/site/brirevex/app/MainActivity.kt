package site.brirevex.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import site.brirevex.app.ui.WrTheme

/** The single activity: hosts the Compose UI and receives the PayPal return deep link. */
class MainActivity : ComponentActivity() {
    val vm: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { WrTheme { MainActivityContent(this)() } }
        vm.handlePaypalReturn(intent?.data)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        vm.handlePaypalReturn(intent.data)
    }
}
