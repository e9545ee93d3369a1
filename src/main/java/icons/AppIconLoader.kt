/*
 * Pairs an optional context with a Handler for loading app icons.
 */
package icons

import android.content.Context
import android.os.Handler

class AppIconLoader(val context: Context?, val handler: Handler)
