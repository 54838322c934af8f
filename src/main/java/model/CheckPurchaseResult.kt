/*
 * Another name for purchase.PurchaseCheck; code may use either name for the same type.
 */
package model

typealias CheckPurchaseResult = purchase.PurchaseCheck
