package site.brirevex.app

import android.app.Application
import coil.ComponentRegistry
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.SvgDecoder
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy

class WrApp : Application(), ImageLoaderFactory {
    override fun onCreate() {
        super.onCreate()
        instance = this
        // Process-wide cookie store so HTTP connections keep session cookies.
        CookieHandler.setDefault(CookieManager(null, CookiePolicy.ACCEPT_ALL))
    }

    // Image loader with SVG support via Coil's decoder.
    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            .components { add(SvgDecoder.Factory()) }
            .crossfade(true)
            .build()

    companion object {
        // Assigned in onCreate, so reading it earlier throws UninitializedPropertyAccessException.
        // The private setter stops other code from replacing it.
        lateinit var instance: WrApp
            private set
    }
}
