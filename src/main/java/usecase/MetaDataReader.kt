package usecase

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Reads the application's manifest meta-data, and runs use cases for Java callers on the owner's
 * lifecycle scope (the callback runs on the main thread; nothing runs after the owner is destroyed).
 */
object MetaDataReader {

    fun interface Callback<R> {
        fun onResult(result: R?, error: Exception?)
    }

    private fun metaData(context: Context) = context.packageManager
        .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData

    /** The value of a meta-data entry as text; throws when the manifest has no such entry. */
    @JvmStatic
    fun getMetaData(context: Context, key: String): String =
        metaData(context)?.get(key)?.toString() ?: throw IllegalStateException("No meta-data $key")

    /** A string entry; an entry given as android:resource reads that string resource. */
    @JvmStatic
    fun readString(context: Context, key: String): String? {
        val value = metaData(context)?.get(key)
        return if (value is Int) context.getString(value) else value?.toString()
    }

    /** The drawable named by an android:resource entry, or null. */
    @JvmStatic
    fun readDrawable(context: Context, key: String): Drawable? {
        val resId = metaData(context)?.getInt(key) ?: 0
        return if (resId != 0) ContextCompat.getDrawable(context, resId) else null
    }

    @JvmStatic
    fun <R, P> execute(owner: LifecycleOwner, useCase: UseCase<R, P>, params: P, callback: Callback<R>) {
        owner.lifecycleScope.launch {
            val result = try {
                useCase(params)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                callback.onResult(null, e)
                return@launch
            }
            callback.onResult(result, null)
        }
    }
}
