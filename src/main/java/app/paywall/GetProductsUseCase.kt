package app.paywall

import usecase.UseCase
import com.revenuecat.purchases.models.StoreProduct

/**
 * Fetches the store products of an offering.
 */
interface GetProductsUseCase : UseCase<@JvmSuppressWildcards List<StoreProduct>, GetProductsUseCaseParams>
