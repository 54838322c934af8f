/*
 * Enum whose toString gives the upper snake-case raw string rather than the constant name.
 */
package app.datetime

/**
 * Coparison order.
 */
enum class ComparisonOrder(private val rawValue: String) {
    LowerIsBetter("LOWER_IS_BETTER"),
    HigherIsBetter("HIGHER_IS_BETTER");

    override fun toString(): String {
        return rawValue
    }
}
