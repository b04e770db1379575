/*
 * Four voice levels, ordered NORMAL, LESS, ALERTS, then OFF.
 */
package my.alrilix.app

enum class VoiceLevel { NORMAL, LESS, ALERTS, OFF }
