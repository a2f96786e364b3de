/*
 * Sends, accepts and denies disguise requests between two non-op players, checking the replies
 * each side gets, in order.
 */
package moe.torrolin.morph

import java.io.File

import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals

import org.junit.jupiter.api.io.TempDir

/** Job 7: morph requests between players. */
class RequestTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun `an accepted request unlocks the accepting player's disguise`() = host(dir, "join alice", "join bob") {
        assertEquals(listOf("alice chat: 已向 bob 发送请求。", "bob chat: alice 想借用你的外观。 [接受] [拒绝]"), run("alice /ym request send bob"))
        assertEquals(
            listOf("bob chat: 你接受了 alice 的请求。", "alice chat: bob 接受了你的请求，现在可以伪装成 bob 了。"),
            run("bob /ym request accept alice"),
        )
        // Acceptance is what unlocks player:bob for alice.
        assertContains(run("alice /ym morph player:bob"), "alice chat: 你已伪装成 bob。")
    }

    @Test
    fun `deny, and the refusals`() = host(dir, "join alice", "join bob", "alice /ym request send bob") {
        // A second send before an answer is refused, as is a request to oneself.
        assertEquals(listOf("alice chat: 你已经向 bob 发送过请求，请等待回应。"), run("alice /ym request send bob"))
        assertEquals(listOf("alice chat: 不能向自己发送请求。"), run("alice /ym request send alice"))
        assertEquals(listOf("bob chat: 你拒绝了 alice 的请求。", "alice chat: bob 拒绝了你的请求。"), run("bob /ym request deny alice"))
        assertEquals(listOf("bob chat: 没有来自 alice 的请求。"), run("bob /ym request accept alice"))
        // Quitting drops the pending request, so after alice rejoins, bob has none to deny.
        run("alice /ym request send bob", "quit alice", "join alice")
        assertEquals(listOf("bob chat: 没有来自 alice 的请求。"), run("bob /ym request deny alice"))
    }
}
