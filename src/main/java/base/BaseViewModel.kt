package base

import analytics.Tracker
import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import command.CommandResult
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import usecase.UseCase

/**
 * View model base of the paywall screens: the application context and use cases run as commands
 * on the view model's scope (errors are logged to the tracker and handed on in the result).
 */
open class BaseViewModel(application: Application, private val tracker: Tracker) : AndroidViewModel(application) {

    fun getAppContext(): Context = getApplication()

    inner class Command<R, P>(private val useCase: UseCase<R, P>, private val onResult: (CommandResult<R>) -> Unit) {
        fun execute(params: P) {
            viewModelScope.launch {
                val result = try {
                    CommandResult(useCase(params))
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    tracker.logException(e)
                    CommandResult<R>(error = e)
                }
                onResult(result)
            }
        }
    }

    fun <R, P> createCommand(useCase: UseCase<R, P>, onResult: (CommandResult<R>) -> Unit) = Command(useCase, onResult)
}
