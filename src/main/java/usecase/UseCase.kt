package usecase

/**
 * One suspending operation of the billing layer, called as a function: `useCase(params)`.
 */
interface UseCase<R, P> {
    suspend operator fun invoke(params: P): R
}
