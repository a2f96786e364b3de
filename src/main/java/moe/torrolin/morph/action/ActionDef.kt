/*
 * Describes a named action as run and stop step lists, and targets collects each Set step's target
 * from both in first-seen order.
 */
package moe.torrolin.morph.action

class ActionDef(
    val name: String,
    val steps: List<ActionStep>,
    val persistent: Boolean = false,
    val cancelOnMove: Boolean = false,
    val stopSteps: List<ActionStep> = listOf(ActionStep.Reset),
) {
    val targets: Set<ActionTarget> =
        (steps + stopSteps).filterIsInstance<ActionStep.Set>()
            .mapTo(LinkedHashSet()) { it.target }
}
