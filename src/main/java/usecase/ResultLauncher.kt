package usecase

/**
 * Starts a registered operation; its outcome goes to the callback given at registration.
 */
interface ResultLauncher<R, P> {
    fun execute(params: P)
}

/** Splits a launcher outcome into its success and error branches. */
object LauncherCallbacks {
    fun <R> onSuccess(result: Result<R>, block: (R) -> Unit) {
        result.onSuccess(block)
    }

    fun onError(result: Result<*>, block: (Exception) -> Unit) {
        result.exceptionOrNull()?.let { block(it as? Exception ?: RuntimeException(it)) }
    }
}

typealias PurchaseProUseCase = app.paywall.PurchaseUpdater
