/*
 * Theme choice: follow the system, or force light or dark.
 */
package core

enum class ThemeMode { SYSTEM, LIGHT, DARK }
