package moe.torrolin.morph.protocol

/** 协议包基类。每个具体包带顺序写入自身字段的 [write]（反向读取见 [PacketCodec]）。 */
sealed interface Packet {
    /**
     * Field order must match the decoder; the codec writes the ID byte first.
     */
    fun write(writer: PacketWriter)
}
