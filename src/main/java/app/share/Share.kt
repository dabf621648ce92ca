package app.share

import android.app.Activity
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.Dispatchers

/** Starts shares from [context]; the intent is built on [dispatcher]. */
class Share(val context: Context) {
    val dispatcher = Dispatchers.IO

    companion object {
        /** Starts [intent] from the share's context, in a new task when that context is no activity. */
        fun startShare(share: Share, intent: Intent) {
            if (share.context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            share.context.startActivity(intent)
        }
    }
}
