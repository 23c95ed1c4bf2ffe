/*
 * A zero-argument callback whose invocation has no effect and returns Unit.
 */
package com.belrofen.app.ui.screens

internal object MainScreenNoOp : () -> Unit {
    override fun invoke() = Unit
}
