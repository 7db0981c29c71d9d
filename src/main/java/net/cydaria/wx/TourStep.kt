package net.cydaria.wx

/** One tour stop. */
internal data class TourStep(
    val title: String,
    val text: String,
    val target: String? = null,
    val tab: String? = null,
    val perm: String? = null,
    val off: String = "",
    val web: String? = null,
    val part: String = "",
    val list: List<String> = emptyList()
)
