/*
 * Lists seven named screens as a fixed set of enum constants.
 */
package app.sytedor.probe

enum class Screen { Home, Access, Progress, Report, Why, Key, Tech }
