/*
 * An extension that delegates to stopInteractiveAI to stop interactive AI for one owner.
 */
package cc.draravan.nativeapp

internal fun AppModel.stopInteractiveAIFor(owner: String) {
    stopInteractiveAI(owner)
}
