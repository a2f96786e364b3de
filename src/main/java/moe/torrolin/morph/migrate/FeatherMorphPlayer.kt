package moe.torrolin.morph.migrate

import java.util.UUID

/** FeatherMorph 玩家文件中导入所需的部分：玩家 UUID、名称与已解锁的伪装 ID。 */
data class FeatherMorphPlayer(val uuid: UUID, val name: String?, val unlocked: List<String>)
