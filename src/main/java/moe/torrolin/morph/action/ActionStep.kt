package moe.torrolin.morph.action

/** One step of an action. */
sealed interface ActionStep {
    /** Sets [target] to [value] as action metadata. */
    data class Set(val target: ActionTarget, val value: Any?) : ActionStep

    /** Plays the sound [key] (without namespace) at the wearer. */
    data class Sound(val key: String, val volume: Float) : ActionStep

    /** Waits [ticks] before the next step. */
    data class Wait(val ticks: Long) : ActionStep

    /** Puts the action's targets back to the disguise's baseline. */
    data object Reset : ActionStep
}
