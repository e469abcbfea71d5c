package io.flutter.plugins.utils

import android.content.Context
import android.content.Intent
import android.net.Uri

object GoToScoreUtils {
    /** Opens the app-store page of the package. */
    fun goToMarket(context: Context, packageName: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
        // NEW_TASK lets a non-activity Context, such as the application, start it.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
