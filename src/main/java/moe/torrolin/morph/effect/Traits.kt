package moe.torrolin.morph.effect

/** エンティティ種別のトレイト：大人の当たり判定の幅と高さ（ブロック）、最大体力。 */
data class Traits(val width: Double, val height: Double, val maxHealth: Double)
