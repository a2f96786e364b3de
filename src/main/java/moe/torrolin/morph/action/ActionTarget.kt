/*
 * Names one metadata field by its layout name, together with its encoding kind and the value used
 * when it is not set.
 */
package moe.torrolin.morph.action

import moe.torrolin.morph.disguise.property.DataKind

/** A metadata field an action sets, by its layout name, with the value it has when not set. */
data class ActionTarget(val field: String, val kind: DataKind, val default: Any?) {
    companion object {
        /** The pose; with no default, a reset sends the player's current pose. */
        val POSE = ActionTarget("Entity.DATA_POSE", DataKind.POSE, null)
    }
}
