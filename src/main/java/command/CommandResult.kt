package command

/**
 * Outcome of a command: data on success, error otherwise.
 */
class CommandResult<T>(val data: T? = null, val error: Exception? = null)

/** Runs the block with the result; on error data is null. */
inline fun <T> CommandResult<T>.handle(block: (CommandResult<T>) -> Unit) = block(this)
