/*
 * Exposes analytics.Tracker in this package under two alias names.
 */
package tracking

typealias Tracker = analytics.Tracker
typealias PaywallTracker = analytics.Tracker
