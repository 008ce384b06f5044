/*
 * End-to-end tests of the host's HTTP API and event socket. Each test drives a fresh TestHost
 * through test.http and checks status codes and body text. The helpers assert an expected status,
 * pull the top-level id out of a JSON body, create Quick Chats and post messages. The host is
 * closed after every test.
 */
package app.host

import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.security.MessageDigest
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HostApiTest {
    /**
     * JUnit creates a new instance, and so a new host, for each test, so keys like "k1" can be
     * reused across tests.
     */
    private val test = TestHost()

    @AfterEach fun close() = test.close()

    /**
     * Passes the body as the failure message, so a wrong status shows the server's answer.
     */
    private fun ok(method: String, path: String, body: String? = null, status: Int = 200): String =
        test.http(method, path, body).also { assertEquals(status, it.first, it.second) }.second
    /**
     * Reads the top-level "id". It throws if the body has none.
     */
    private fun id(body: String) = Json.parseToJsonElement(body).jsonObject["id"]!!.jsonPrimitive.content
    /**
     * With prefix "/customer", the same body goes to the customer route.
     */
    private fun quickChat(key: String, prefix: String = "") = id(ok("POST", "$prefix/conversations",
        """{"idempotencyKey":"$key","type":"ONE_TO_ONE","mode":"QUICK_CHAT","quickChatConfiguration":{"preferredModelDefinitionId":"general-chat"}}"""))
    /**
     * body is spliced into the JSON without escaping, so it must hold no quote or backslash.
     * attachments is a raw fragment that begins with a comma.
     */
    private fun post(conversation: String, key: String, body: String, attachments: String = "") =
        test.http("POST", "/conversations/$conversation/messages", """{"idempotencyKey":"$key","body":"$body"$attachments}""")

    @Test
    fun `conversations are created, listed, read, updated and deleted, failures carry their status`() {
        val c = id(ok("POST", "/conversations", """{"idempotencyKey":"k1","type":"GROUP","title":"Plans","memberAgentIds":["agent-assistant"]}"""))
        assertTrue(ok("GET", "/conversations?query=Plan").contains(c))
        assertTrue(ok("GET", "/conversations/$c").contains("agent-assistant"))
        ok("PATCH", "/conversations/$c", """{"pinned":true}""", 204)
        ok("POST", "/conversations/$c/members", """{"agentId":"agent-researcher"}""", 204)
        ok("DELETE", "/conversations/$c/members/agent-researcher", status = 204)
        // A ONE_TO_ONE conversation in the default AGENT mode, named without members, is refused.
        assertEquals(400, test.http("POST", "/conversations", """{"idempotencyKey":"k2","type":"ONE_TO_ONE"}""").first)
        ok("DELETE", "/conversations/$c", """{"confirmed":true,"idempotencyKey":"d1"}""", 204)
        // After deletion, reading the conversation gives 404 with the NOT_FOUND code in the body.
        assertTrue(ok("GET", "/conversations/$c", status = 404).contains("NOT_FOUND"))
    }

    @Test
    fun `messages are posted, paged, marked read and searched`() {
        val c = quickChat("k1")
        val first = id(post(c, "m1", "hello harbour").second)
        post(c, "m2", "second note")
        // The plain list returns every message as a JSON array, two here.
        assertEquals(2, Json.parseToJsonElement(ok("GET", "/conversations/$c/messages")).jsonArray.size)
        // A one-item page is expected to hold the later message.
        assertTrue(ok("GET", "/conversations/$c/messages/page?limit=1").contains("second note"))
        ok("POST", "/conversations/$c/read", """{"lastReadMessageId":"$first"}""", 204)
        assertTrue(ok("GET", "/messages/search?q=harbour").contains(first))
        // With prefix=true, the partial word "harb" still finds the first message.
        assertTrue(ok("GET", "/messages/search?q=harb&prefix=true").contains(first))
    }

    @Test
    fun `a Quick Chat response streams into the chat`() {
        val c = quickChat("k1")
        // Revision 1 is the revision a newly created Quick Chat holds.
        ok("PUT", "/conversations/$c/quick-chat-settings", """{"expectedRevision":1,"configuration":{"preferredModelDefinitionId":"general-chat","tone":"warm"}}""")
        val trigger = id(post(c, "m1", "tell me about tides").second)
        val run = id(ok("POST", "/conversations/$c/responses", """{"triggerMessageId":"$trigger","idempotencyKey":"r1"}"""))
        val deadline = System.currentTimeMillis() + 10_000
        // The run completes asynchronously, so the test polls every 50 ms for up to 10 s.
        while (!ok("GET", "/conversations/$c/responses/$run").contains("COMPLETED") && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue(ok("GET", "/conversations/$c/responses/$run").contains("COMPLETED"))
        // Once the run has finished, there is no active response and the answer is 204.
        ok("GET", "/conversations/$c/responses/active", status = 204)
        assertEquals(409, test.http("POST", "/conversations/$c/responses/$run/stop", """{"idempotencyKey":"s1"}""").first)
    }

    @Test
    fun `an uploaded attachment is linked to one message only`() {
        val c = quickChat("k1")
        // The lowercase hex SHA-256 of the two bytes of "hi", which matches sizeBytes 2.
        val digest = MessageDigest.getInstance("SHA-256").digest("hi".toByteArray()).joinToString("") { "%02x".format(it) }
        ok("POST", "/conversations/$c/attachments", """{"transferId":"t1","fileName":"a.txt","mimeType":"text/plain","sizeBytes":2,"sha256Hex":"$digest","totalChunks":1}""")
        // Completing before any chunk arrives lists the missing index 0.
        assertTrue(ok("POST", "/conversations/$c/attachments/t1/complete", status = 409).contains("missing chunks: 0"))
        // The chunk carries the bytes of "hi" as a JSON number array.
        ok("POST", "/conversations/$c/attachments/t1/chunks", """{"transferId":"t1","index":0,"totalChunks":1,"data":[104,105]}""")
        val attachment = id(ok("POST", "/conversations/$c/attachments/t1/complete"))
        assertEquals(200, post(c, "m1", "see file", ""","attachmentIds":["$attachment"]""").first)
        // Reusing an attachment that is already linked is refused.
        assertEquals(409, post(c, "m2", "again", ""","attachmentIds":["$attachment"]""").first)
    }

    @Test
    fun `customer conversations are created verified, paged in the inbox and offered executives`() {
        val c = quickChat("k1", "/customer")
        // The same idempotency key on the same route returns the same conversation.
        assertEquals(c, quickChat("k1", "/customer"))
        val inbox = ok("GET", "/customer/conversations?tenantId=biz-harbor&limit=10")
        assertTrue(inbox.contains(c))
        // customerContext is refused on the local route.
        assertEquals(403, test.http("POST", "/conversations", """{"idempotencyKey":"k2","type":"ONE_TO_ONE","customerContext":"x"}""").first)
        assertTrue(ok("GET", "/customer/executives?tenantId=biz-harbor").contains("biz-harbor"))
        assertTrue(ok("GET", "/conversations/$c/executive-options?tenantId=biz-harbor").contains("\"available\":false"))
        // The Executive is not available for this conversation, so the request to bring it is
        // forbidden.
        assertEquals(403, test.http("POST", "/conversations/$c/executive",
            """{"executiveId":"calder","businessTenantId":"biz-harbor","confirmedShareContext":true,"idempotencyKey":"j1"}""").first)
    }

    @Test
    fun `the customer inbox pages by cursor, and a changed inbox or a malformed cursor is refused`() {
        val first = quickChat("k1", "/customer")
        val second = quickChat("k2", "/customer")
        // The one-item first page holds the newer conversation and a cursor for the next one.
        val page = Json.parseToJsonElement(ok("GET", "/customer/conversations?limit=1")).jsonObject["page"]!!.jsonObject
        assertTrue(page.toString().contains(second))
        val cursor = page["nextCursor"]!!.jsonPrimitive.content
        assertTrue(ok("GET", "/customer/conversations?limit=1&cursor=$cursor").contains(first))
        // A cursor that cannot be parsed gives 400.
        assertEquals(400, test.http("GET", "/customer/conversations?limit=1&cursor=not-a-cursor").first)
        quickChat("k3", "/customer")
        // Creating another conversation changes the inbox, so the old cursor is then refused with
        // 409.
        assertEquals(409, test.http("GET", "/customer/conversations?limit=1&cursor=$cursor").first)
    }

    @Test
    fun `a websocket client receives events`() {
        val received = CompletableFuture<String>()
        // Uses the API base URL with the scheme switched to ws. The future completes on the first
        // text frame.
        val socket = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI(test.serve().replace("http", "ws") + "/events"),
            object : WebSocket.Listener {
                override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
                    received.complete(data.toString()); return null
                }
            }).get(5, TimeUnit.SECONDS)
        var attempt = 0
        // Keeps creating conversations, up to 50 times at 100 ms apart, so an event sent before
        // the listener is ready does not fail the test.
        while (!received.isDone && attempt < 50) { quickChat("k${attempt++}"); Thread.sleep(100) }
        assertTrue(received.get(1, TimeUnit.SECONDS).contains("CONVERSATION_CREATED"))
        // Closes the socket at once, without a close handshake.
        socket.abort()
    }
}
