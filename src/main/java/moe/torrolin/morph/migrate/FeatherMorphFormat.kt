/*
 * Reads FeatherMorph player files and saved-disguise JSON, then renames and normalizes their
 * property keys for this plugin. parsePlayer takes the UUID from the file name and keeps only
 * unlock entries that match VALID_ID. parseSaved returns the disguise identifier with its raw
 * primitive properties, which mapProperties then converts. Malformed input gives null or an empty
 * collection instead of throwing.
 */
package moe.torrolin.morph.migrate

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Locale
import java.util.UUID

/**
 * FeatherMorph 存档格式：玩家文件解析、属性名映射、身份校验。
 * 导入的条目必须通过 [VALID_ID] 校验，异常数据一律丢弃。
 */
object FeatherMorphFormat {

    /** 解锁列表合法条目：minecraft:* 实体或 player:名称 */
    private val VALID_ID = Regex("^(minecraft:[a-z0-9_]+|player:[A-Za-z0-9_]{1,16})$")

    /**
     * Keys are lowercase and unprefixed because lookup happens after mapProperties has normalized
     * the value.
     */
    private val HORSE_MARKINGS = mapOf("whitefield" to "white_field", "whitedots" to "white_dots", "blackdots" to "black_dots")

    /** 解析一个 FeatherMorph 玩家文件（文件名为 <uuid>.json）。 */
    fun parsePlayer(fileName: String, json: String): FeatherMorphPlayer? {
        if (!fileName.endsWith(".json")) return null
        // UUID.fromString throws on a bad name, and runCatching turns that into null, so a file
        // named "notes.json" is rejected.
        val uuid = runCatching { UUID.fromString(fileName.removeSuffix(".json")) }.getOrNull() ?: return null
        val root = runCatching { JsonParser.parseString(json) }.getOrNull() as? JsonObject ?: return null
        // Elements whose asString throws, such as objects or nested arrays, are dropped. A missing
        // array gives an empty list.
        val ids = root.getAsJsonArray("unlockedDisguiseIdentifiers")?.mapNotNull { e ->
            runCatching { e.asString.trim() }.getOrNull()?.takeIf { VALID_ID.matches(it) }
        }.orEmpty()
        // An object or array playerName becomes null instead of throwing.
        val name = root.get("playerName")?.takeIf { it.isJsonPrimitive }?.asString
        // distinct keeps the first occurrence of each identifier, in its original order.
        return FeatherMorphPlayer(uuid, name, ids.distinct())
    }

    /** 解析一个已保存的伪装 JSON，返回伪装 ID 与其原始属性。 */
    fun parseSaved(json: String): Pair<String, Map<String, String>>? {
        val root = runCatching { JsonParser.parseString(json) }.getOrNull() as? JsonObject ?: return null
        val id = root.get("disguiseIdentifier")?.takeIf { it.isJsonPrimitive }?.asString?.trim() ?: return null
        if (!VALID_ID.matches(id)) return null
        // Object and array values are dropped, while numbers and booleans are kept as their string
        // form.
        val props = root.getAsJsonObject("properties")?.entrySet()?.filter { it.value.isJsonPrimitive }
            ?.associate { it.key to it.value.asString }.orEmpty()
        return id to props
    }

    /**
     * FM 属性键值 → 本插件属性键。
     * 值去掉 minecraft: 前缀并转小写，马的花纹值转换为下划线形式；没有对应键的属性跳过。
     */
    fun mapProperties(fmProps: Map<String, String>): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        fmProps.forEach { (key, rawValue) ->
            val owner = key.substringBefore('/')
            // A key without '/' gets an empty prop, so no branch matches and the entry is skipped.
            val prop = key.substringAfter('/', "")
            val v = rawValue.trim().removePrefix("minecraft:").lowercase(Locale.ROOT)
            // Branch order matters: the horse and llama color rules must come before the generic
            // color rule, so "horse/color" becomes variant while "sheep/color" stays color.
            val target = when {
                owner == "horse" && prop == "color" -> "variant"
                owner == "horse" && prop == "style" -> "markings"
                owner == "llama" && prop == "color" -> "variant"
                prop == "variant" -> "variant"
                prop == "size" -> "size"
                prop == "charged" -> "powered"
                prop == "is_baby" || prop == "baby" -> "baby"
                prop == "color" -> "color"
                else -> null // 其余属性跳过，不迁移
            } ?: return@forEach
            // Two source keys that map to the same target overwrite each other, and the last one
            // wins. Example: "horse/style" = "minecraft:WhiteDots" normalizes to "whitedots" and
            // is stored as markings = "white_dots".
            out[target] = HORSE_MARKINGS[v] ?: v
        }
        return out
    }
}
