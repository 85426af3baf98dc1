/*
 * Holds two boolean flags, usage and phone, as one immutable value.
 */
package app.sytedor.probe

internal data class Access(
    val usage: Boolean,
    val phone: Boolean,
)
