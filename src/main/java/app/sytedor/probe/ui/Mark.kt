/*
 * Declares a plain enum of four mark constants.
 */
package app.sytedor.probe.ui

/**
 * Declaration order fixes ordinals, with None at zero.
 */
enum class Mark { None, Check, Cross, Warn }
