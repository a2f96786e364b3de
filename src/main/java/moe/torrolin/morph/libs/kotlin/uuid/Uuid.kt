@file:JvmMultifileClass
@file:JvmName("UuidKt")

package moe.torrolin.morph.libs.kotlin.uuid
