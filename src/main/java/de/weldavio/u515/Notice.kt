package de.weldavio.u515

/**
 * Eine sichtbare Hinweiskarte. [action] bestimmt einen Knopf; [autoDismissSec] > 0 blendet die
 * Karte von selbst aus.
 */
data class Notice(
    val id: String,
    val level: Int,
    val title: String,
    val message: String,
    val action: NoticeAction = NoticeAction.None,
    val autoDismissSec: Int = 0,
)
