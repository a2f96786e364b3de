package moe.torrolin.morph.protocol

/**
 * The presence flag precedes the texture, matching the read order below.
 */
private fun PacketWriter.skin(skin: SkinTexture?) = apply {
    bool(skin != null)
    if (skin != null) skin.write(this)
}

private fun PacketReader.skin(): SkinTexture? = if (bool()) SkinTexture.read(this) else null
