/*
 * Defines the packet payloads sent in each direction and how each one writes itself field by
 * field. The order of the writer calls is the wire layout, so a reader must consume the fields in
 * exactly that order. Nullable values and optional skins sit behind a boolean presence byte.
 * PropertySpec and SkinTexture also have read methods that mirror their write.
 */
package moe.torrolin.morph.protocol

/**
 * Writes a presence flag, then the texture only when it is present; the reader extension below
 * consumes the same framing.
 */
internal fun PacketWriter.skin(skin: SkinTexture?) = apply {
    bool(skin != null)
    if (skin != null) skin.write(this)
}

/**
 * Returns null, without reading a texture, when the presence flag reads false.
 */
internal fun PacketReader.skin(): SkinTexture? = if (bool()) SkinTexture.read(this) else null

/** 协议数据非法（越界、超限、格式错误）。 */
class ProtocolException(message: String) : RuntimeException(message)

/** 可设置属性的描述；[values] 为 null 表示自由输入，长度不超过 [maxLength]。 */
data class PropertySpec(val name: String, val values: List<String>?, val maxLength: Int) {
    fun write(writer: PacketWriter) {
        writer.string(name)
        // The flag keeps a null list (free input) distinct from an empty list of allowed values.
        writer.bool(values != null)
        if (values != null) writer.stringList(values)
        writer.varInt(maxLength)
    }

    companion object {
        /**
         * Reads in the same order that write emits: name, presence flag, optional value list, then
         * maxLength.
         */
        fun read(reader: PacketReader) = PropertySpec(
            reader.string(64),
            if (reader.bool()) reader.stringList() else null,
            reader.varInt(),
        )
    }
}

/** 皮肤材质（Mojang textures 属性的 value 与可选签名）。 */
data class SkinTexture(val value: String, val signature: String?) {
    fun write(writer: PacketWriter) {
        writer.string(value)
        writer.nullableString(signature)
    }

    companion object {
        fun read(reader: PacketReader) = SkinTexture(reader.string(), reader.nullableString())
    }
}

// --- C2S ---

/** 握手：客户端的协议版本与 mod 版本。 */
data class C2SHello(val protocolVersion: Int, val modVersion: String) : C2SPacket {
    override fun write(writer: PacketWriter) {
        writer.varInt(protocolVersion).string(modVersion)
    }
}

/** 请求变身；[properties] 为 null 时沿用已保存的属性。 */
data class C2SMorph(val disguiseId: String, val properties: Map<String, String>?) : C2SPacket {
    override fun write(writer: PacketWriter) {
        // A null map is sent as just a false flag, which is distinct from an empty map (a true
        // flag followed by a count of 0).
        writer.string(disguiseId).nullableStringMap(properties)
    }
}

/** 请求解除变身。 */
data object C2SUnmorph : C2SPacket {
    override fun write(writer: PacketWriter) {}
}

/** 播放当前伪装的动作。 */
data class C2SPlayAction(val action: String) : C2SPacket {
    override fun write(writer: PacketWriter) {
        writer.string(action)
    }
}

/** 请求预览；服务端以同一 [requestId] 回复 [S2CPreview]。 */
data class C2SPreview(
    val requestId: Int,
    val disguiseId: String,
    val properties: Map<String, String>?,
) : C2SPacket {
    override fun write(writer: PacketWriter) {
        writer.varInt(requestId).string(disguiseId).nullableStringMap(properties)
    }
}

/** 按玩家名请求皮肤，每个名字回一个 [S2CSkin]。 */
data class C2SRequestSkins(val names: List<String>) : C2SPacket {
    override fun write(writer: PacketWriter) {
        writer.stringList(names)
    }
}

// --- S2C ---

/** 握手回复；[accepted] 为 false 时客户端按未安装处理。 */
data class S2CHello(val protocolVersion: Int, val accepted: Boolean, val serverVersion: String) : S2CPacket {
    override fun write(writer: PacketWriter) {
        writer.varInt(protocolVersion).bool(accepted).string(serverVersion)
    }
}

/** 已解锁伪装的同步；[replace] 为 true 时 [added] 是完整列表。 */
data class S2CUnlockedSync(val replace: Boolean, val added: List<String>, val removed: List<String>) : S2CPacket {
    override fun write(writer: PacketWriter) {
        // added and removed each carry their own count prefix, so either one can be empty.
        writer.bool(replace).stringList(added).stringList(removed)
    }
}

/** 玩家自身的伪装状态；未变身时为 [NONE]。 */
data class S2CSelfDisguise(
    val disguiseId: String?,
    val playerName: String?,
    val properties: Map<String, String>,
    val actions: List<String>,
    val proxyEntityId: Int,
) : S2CPacket {
    override fun write(writer: PacketWriter) {
        // Each nullable string has its own flag, so NONE encodes as two false flags, an empty map,
        // an empty list and varint 0.
        writer.nullableString(disguiseId).nullableString(playerName)
            .stringMap(properties).stringList(actions).varInt(proxyEntityId)
    }

    companion object {
        val NONE = S2CSelfDisguise(null, null, emptyMap(), emptyList(), 0)
    }
}

/** 预览回复：实际生效的属性、可选属性、动作，以及玩家伪装的皮肤。 */
data class S2CPreview(
    val requestId: Int,
    val disguiseId: String,
    val entityId: Int,
    val properties: Map<String, String>,
    val specs: List<PropertySpec>,
    val actions: List<String>,
    val skin: SkinTexture?,
) : S2CPacket {
    override fun write(writer: PacketWriter) {
        writer.varInt(requestId).string(disguiseId).varInt(entityId).stringMap(properties)
        // The writer has no helper for spec lists, so the count is written as a varint first, and
        // then each spec writes its own fields.
        writer.varInt(specs.size)
        specs.forEach { it.write(writer) }
        // The skin goes last, behind its presence flag.
        writer.stringList(actions).skin(skin)
    }
}

/** 单个玩家名的皮肤；解析失败时 [skin] 为 null。 */
data class S2CSkin(val name: String, val skin: SkinTexture?) : S2CPacket {
    override fun write(writer: PacketWriter) {
        writer.string(name).skin(skin)
    }
}
