/*
 * Finds a system app's emoji font provider and builds a FontConfig whose loader reads from that
 * provider's authority.
 */
package fontconfig

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import app.dispatch.FontMetadataLoader

class FontConfig(val metadataLoader: FontMetadataLoader)

object FontConfigFactory {
    /** The first emoji font provider of a system app, or null when there is none. */
    fun create(context: Context): FontConfig? {
        val provider = context.packageManager
            .queryIntentContentProviders(Intent("androidx.content.action.LOAD_EMOJI_FONT"), 0)
            .map { it.providerInfo }
            .firstOrNull { it.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0 }
            ?: return null
        return FontConfig(FontMetadataLoader(context, provider.authority))
    }
}
