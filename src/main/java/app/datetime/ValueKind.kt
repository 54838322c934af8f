package app.datetime

/**
 * Type for value kind.
 */
enum class ValueKind {
    /**
     * Declaration order sets ordinal and compareTo: NUMERIC sorts before TIME.
     */
    NUMERIC,
    TIME,
}
