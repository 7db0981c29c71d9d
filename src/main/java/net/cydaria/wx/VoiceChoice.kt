package net.cydaria.wx

/** A selectable briefing voice: key, display label, gender and voice code. */
data class VoiceChoice(val key: String, val label: String, val gender: String, val code: String)
