/*
 * Wires every repository to one database, sets up the account coordinator, model registry and the
 * conversation, quick-chat and executive-chat services, and serves them as a JSON and WebSocket
 * API under /api on the loopback address. Each route calls one service and passes its
 * ServiceResult to reply, which turns failure codes into HTTP statuses through failureStatus.
 * Customer routes first work out a customer scope from the control-plane account and its tenants.
 * Attachments arrive as announced, chunked transfers that are assembled in memory and stored only
 * when completed. main builds a Host, starts it and stops it from a shutdown hook.
 */
package app.host

import app.host.account.AccountAuthControlPlaneResult
import app.host.account.AccountAuthCoordinator
import app.host.account.AccountAuthStatus
import app.host.conversation.ConversationService
import app.host.conversation.CustomerExecutiveChatAuthority
import app.host.conversation.CustomerOperationsCallAdmissionGateway
import app.host.conversation.ExecutiveChatService
import app.host.conversation.QuickChatResponseRuntime
import app.host.conversation.RealtimeBroadcaster
import app.host.conversation.ServiceResult
import app.host.executive.CanonicalOperatingModeAuthority
import app.host.executive.ExecutionStateService
import app.host.model.AutoTitleJob
import app.host.model.ModelRegistry
import app.host.persistence.AttachmentRepository
import app.host.persistence.ConversationRepository
import app.host.persistence.Database
import app.host.persistence.ExecutiveChatJoinRepository
import app.host.persistence.ExecutiveRepository
import app.host.persistence.QuickChatRunRepository
import app.host.persistence.RemoteConversationRepository
import app.host.persistence.RemoteConversationScope
import app.host.remote.ops.AttachmentTransferAssembler
import app.host.remote.transport.RelayConnection
import app.shared.contracts.http.AttachmentChunkDto
import app.shared.contracts.http.AttachmentDto
import app.shared.contracts.http.AttachmentTransferMetaDto
import app.shared.contracts.http.BringExecutiveRequest
import app.shared.contracts.http.CreateConversationRequest
import app.shared.contracts.http.DeleteConversationRequest
import app.shared.contracts.http.MarkReadRequest
import app.shared.contracts.http.PostMessageRequest
import app.shared.contracts.http.UpdateConversationRequest
import app.shared.contracts.http.UpdateQuickChatSettingsRequest
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.util.reflect.typeInfo
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** The host's wiring: settings, database, repositories, services and their hooks. */
class Host(val settings: Settings) {
    /**
     * The parent directory is created before Database opens the path. absoluteFile makes sure a
     * bare name has a parent: for "host.db", parentFile would be null, but the absolute form
     * resolves to the working directory.
     */
    val database = Database(settings.string("host.database").also { File(it).absoluteFile.parentFile.mkdirs() })
    val conversations = ConversationRepository(database)
    val runs = QuickChatRunRepository(database)
    val joins = ExecutiveChatJoinRepository(database)
    val remoteConversations = RemoteConversationRepository(database)
    val executives = ExecutiveRepository(database)
    val attachments = AttachmentRepository(database)
    val broadcaster = RealtimeBroadcaster()
    val account = AccountAuthCoordinator(settings.string("controlplane.url"))
    val models = ModelRegistry(settings)
    /**
     * Every service gets the same user id from this lambda, so each one acts as the single default
     * user.
     */
    private val userId = { ConversationService.DEFAULT_USER_ID }
    val conversationService = ConversationService(conversations, broadcaster, models::quickChatModelFailure, userId)
    /**
     * The prepareExecution and onInterrupted lambdas read executiveChat only when they are
     * invoked, because that field is declared further down. They must not run before Host's
     * constructor has assigned it.
     */
    val quickChat: QuickChatResponseRuntime = QuickChatResponseRuntime(
        conversations, runs, broadcaster, models::resolveModel, models::modelCallFailure, userId,
        prepareExecution = { conversationId, runId, model -> executiveChat.prepareExecution(conversationId, runId, model) },
        onInterrupted = { executiveChat.recoverInterrupted(it) },
        onCompleted = AutoTitleJob(conversations, broadcaster, models)::onCompleted,
        applicationDefaultModel = models::applicationDefaultModel,
    )
    /**
     * quickChat::whileInactive is a bound reference, so quickChat must already be initialised
     * here; that is why quickChat is declared first. customerConversationScope throws for any
     * conversation that has no bound remote scope, so executive chat works only on conversations
     * made through createCustomerConversation.
     */
    val executiveChat: ExecutiveChatService = ExecutiveChatService(
        conversations, joins, CustomerExecutiveChatAuthority(account), executives, ExecutionStateService(executives), null,
        operatingModeAuthority = CanonicalOperatingModeAuthority,
        resolveAdapter = models::resolveAdapter, bootstrap = executives::bootstrap,
        whileInactive = quickChat::whileInactive, broadcaster = broadcaster, userId = userId,
        customerConversationScope = { id ->
            remoteConversations.scope(id) ?: throw IllegalStateException("Executive Chat requires a verified customer conversation")
        },
        callAdmissionGateway = CustomerOperationsCallAdmissionGateway(account),
    )
    /**
     * Holds chunk state per transfer id until complete discards it.
     */
    private val transfers = AttachmentTransferAssembler()
    /**
     * Maps a transfer id to the conversation that announced it and its metadata. putIfAbsent keeps
     * the first announcer, so a later announce from another conversation does not take over the
     * transfer.
     */
    private val announced = ConcurrentHashMap<String, Pair<String, AttachmentTransferMetaDto>>()
    /**
     * Stays null until start assigns it; stop reaches it through a safe call.
     */
    private var server: EmbeddedServer<*, *>? = null
    /**
     * Treated as optional: every use goes through ?., and /relay/status answers 204 when there is
     * none.
     */
    val relay = RelayConnection.fromSettings(settings)
    /**
     * SupervisorJob keeps one failing relay child from cancelling the others. stop cancels the
     * whole scope.
     */
    private val relayScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    init {
        // Runs at construction, so the default workspace (rooted at host.workspace.root) and the
        // default user are set up before any route can be served.
        conversations.ensureWorkspace(ConversationRepository.DEFAULT_WORKSPACE_ID, "Local", settings.string("host.workspace.root"))
        conversations.ensureUser(ConversationService.DEFAULT_USER_ID, "You")
    }

    /** Recovers what an earlier process left unfinished and serves the API; returns the bound port. */
    fun start(): Int {
        // Recovery runs before the server starts, so no request can see runs or titles left over
        // from the earlier process.
        quickChat.recoverInterruptedRuns()
        conversations.recoverUnfinishedAutoTitles()
        // Binds only to 127.0.0.1. The port comes from host.port and may be 0; in that case the
        // operating system picks one, and resolvedConnectors reports it below.
        val engine = embeddedServer(CIO, port = settings.int("host.port"), host = "127.0.0.1") {
            // ignoreUnknownKeys lets requests carry extra fields without failing to decode.
            // encodeDefaults writes fields that hold default values into responses.
            install(ContentNegotiation) { json(Json { encodeDefaults = true; ignoreUnknownKeys = true }) }
            install(WebSockets)
            routing { route("/api") { api() } }
        }.start(wait = false)
        server = engine
        relay?.start(relayScope)
        // start(wait = false) returns at once, so the bound port is read from the engine's
        // connectors. With host.port=0 this returns the port that was actually chosen, not 0.
        return runBlocking { engine.engine.resolvedConnectors().first().port }
    }

    fun stop() {
        // Quick-chat runs are shut down and joined first, then the relay and its scope. The server
        // stops last, with a 500 ms grace period and a 2 s timeout.
        runBlocking { quickChat.shutdownAndJoin() }
        relay?.stop(); relayScope.cancel()
        server?.stop(500, 2_000)
    }

    private fun Route.api() {
        // Each socket is registered under a fresh random id. Incoming frames are read and thrown
        // away only to notice when the socket closes, and finally unregisters the id on close or
        // on error.
        webSocket("/events") {
            val id = UUID.randomUUID().toString()
            broadcaster.register(id, this)
            try { for (frame in incoming) Unit } finally { broadcaster.unregister(id) }
        }
        get("/agents") { call.reply(conversationService.listAgents()) }
        get("/messages/search") {
            // A missing q becomes an empty query. Prefix search is used only when prefix is
            // exactly "true".
            val query = call.parameters["q"].orEmpty()
            call.respond(if (call.parameters["prefix"] == "true") conversations.searchMessagesLike(query) else conversations.searchMessages(query))
        }
        route("/conversations") {
            get {
                val p = call.parameters
                // Each flag is true only for the exact string "true"; a missing or different value
                // counts as false.
                call.reply(conversationService.listConversations(p["includeArchived"] == "true", p["pinnedOnly"] == "true", p["query"]))
            }
            post { call.reply(conversationService.createConversation(call.receive<CreateConversationRequest>())) }
            route("/{id}") {
                get { call.reply(conversationService.getConversation(call.id)) }
                patch { call.reply(conversationService.updateConversation(call.id, call.receive<UpdateConversationRequest>())) }
                delete { call.reply(conversationService.deleteConversation(call.id, call.receive<DeleteConversationRequest>())) }
                post("/members") { call.reply(conversationService.addMember(call.id, call.receive<MemberRequest>().agentId)) }
                delete("/members/{agentId}") { call.reply(conversationService.removeMember(call.id, call.parameters["agentId"]!!)) }
                get("/messages") { call.reply(conversationService.listMessages(call.id)) }
                get("/messages/page") {
                    // A missing or non-numeric limit falls back to 50: "abc" gives 50, "10" gives
                    // 10.
                    val limit = call.parameters["limit"]?.toIntOrNull() ?: 50
                    call.reply(conversationService.listMessagePage(call.id, limit, call.parameters["before"]))
                }
                post("/messages") { call.reply(conversationService.postMessage(call.id, call.receive<PostMessageRequest>(), attachments)) }
                // The conversation id from the path replaces whatever conversationId the body
                // carried.
                post("/read") { call.reply(conversationService.markRead(call.receive<MarkReadRequest>().copy(conversationId = call.id))) }
                put("/quick-chat-settings") {
                    call.reply(conversationService.updateQuickChatSettings(call.id, call.receive<UpdateQuickChatSettingsRequest>()))
                }
                post("/responses") {
                    val request = call.receive<StartResponseRequest>()
                    call.reply(quickChat.start(call.id, request.triggerMessageId, request.idempotencyKey))
                }
                get("/responses/active") { quickChat.activeRun(call.id)?.let { call.respond(it) } ?: call.respond(HttpStatusCode.NoContent) }
                get("/responses/{runId}") { call.reply(quickChat.getRun(call.id, call.parameters["runId"]!!)) }
                post("/responses/{runId}/stop") {
                    call.reply(quickChat.stop(call.id, call.parameters["runId"]!!, call.receive<StopResponseRequest>().idempotencyKey))
                }
                get("/executive-options") { call.reply(executiveChat.options(call.id, call.parameters["tenantId"])) }
                post("/executive") { call.reply(executiveChat.join(call.id, call.receive<BringExecutiveRequest>())) }
                // Announcing returns the chunk indices still missing, so a client that announces
                // again can resume by sending only those.
                post("/attachments") { call.reply(announce(call.id, call.receive<AttachmentTransferMetaDto>())) }
                // The transfer is found from the chunk's own transferId, not from the path
                // segment.
                post("/attachments/{transferId}/chunks") { call.reply(addChunk(call.receive<AttachmentChunkDto>())) }
                post("/attachments/{transferId}/complete") { call.reply(complete(call.id, call.parameters["transferId"]!!)) }
            }
        }
        get("/relay/status") { relay?.let { call.respond(it.status()) } ?: call.respond(HttpStatusCode.NoContent) }
        route("/customer") {
            // tenantId is optional; without it the first qualifying tenant is used.
            post("/conversations") { call.reply(createCustomerConversation(call.parameters["tenantId"], call.receive<CreateConversationRequest>())) }
            get("/conversations") {
                // A missing or non-numeric limit falls back to 20.
                val limit = call.parameters["limit"]?.toIntOrNull() ?: 20
                // A Failure never uses its type argument, so reply<Unit> only gives the reified
                // parameter a type.
                when (val scope = customerScope(call.parameters["tenantId"])) {
                    is ServiceResult.Failure -> call.reply<Unit>(scope)
                    is ServiceResult.Ok -> call.reply(conversationService.listCustomerInboxPage(scope.value, limit, call.parameters["cursor"]))
                }
            }
            get("/executives") {
                when (val scope = customerScope(call.parameters["tenantId"])) {
                    is ServiceResult.Failure -> call.reply<Unit>(scope)
                    is ServiceResult.Ok -> call.reply(executiveChat.customerDirectory(scope.value))
                }
            }
        }
    }

    /** The signed-in account's scope in one of its active business tenants, on this host and workspace. */
    suspend fun customerScope(tenantId: String?): ServiceResult<RemoteConversationScope> {
        // Any answer that is not SignedIn gives FORBIDDEN. applicationStatus maps every
        // control-plane failure, an unreachable or timed-out one included, to SignedOut, so those
        // cases also end here as FORBIDDEN.
        val status = account.applicationStatus() as? AccountAuthStatus.SignedIn
            ?: return ServiceResult.Failure("FORBIDDEN", "sign in to the customer account first")
        // The control plane's code is carried in the message, for example "account service:
        // CONTROL_PLANE_TIMEOUT".
        val tenants = when (val result = account.workspaces()) {
            is AccountAuthControlPlaneResult.Failure -> return ServiceResult.Failure("UNAVAILABLE", "account service: ${result.code}")
            is AccountAuthControlPlaneResult.Success -> result.value
        }
        // The first match in list order wins. With a null tenantId that is the first ACTIVE
        // BUSINESS tenant that has a role; with an id, a tenant that fails any condition yields
        // FORBIDDEN.
        val tenant = tenants.firstOrNull {
            it.tenantType == "BUSINESS" && it.status == "ACTIVE" && it.role != null && (tenantId == null || it.tenantId == tenantId)
        } ?: return ServiceResult.Failure("FORBIDDEN", "an active business tenant of the signed-in account is required")
        // The scope combines the account, the tenant, this host's relay.host.id and the local
        // workspace id.
        return ServiceResult.Ok(RemoteConversationScope(status.accountId, tenant.tenantId, settings.string("relay.host.id"), conversations.workspaceId()))
    }

    /** Verified creation: binds the new conversation to the customer scope inside its creation. */
    suspend fun createCustomerConversation(tenantId: String?, request: CreateConversationRequest): ServiceResult<String> {
        val scope = when (val result = customerScope(tenantId)) {
            is ServiceResult.Failure -> return result
            is ServiceResult.Ok -> result.value
        }
        // The fingerprint joins the scope's string form and the request's JSON. The same request
        // under another tenant or account gives a different fingerprint.
        val fingerprint = scope.toString() +
            Json.encodeToString(CreateConversationRequest.serializer(), request)
        // The bind callback attaches the scope and fingerprint while the conversation is being
        // created, so no unbound customer conversation is handed back from here.
        val created = conversationService.createConversation(request) { remoteConversations.bind(it, scope, fingerprint) }
        // A successful creation whose stored binding does not match this fingerprint is reported
        // as CONFLICT rather than returned.
        if (created is ServiceResult.Ok && !remoteConversations.creationMatches(created.value, fingerprint)) {
            return ServiceResult.Failure("CONFLICT", "idempotency key reused with a different customer conversation")
        }
        return created
    }

    /**
     * Three steps, in order: the conversation must exist, the assembler must accept the metadata,
     * and then the reply lists the missing chunks. The announcement is recorded only on that last,
     * successful step.
     */
    private fun announce(conversationId: String, meta: AttachmentTransferMetaDto): ServiceResult<List<Int>> =
        if (!conversations.conversationExists(conversationId)) ServiceResult.Failure("NOT_FOUND", "conversation not found")
        else if (!transfers.announce(meta, System.currentTimeMillis())) ServiceResult.Failure("CONFLICT", "transfer was announced with another digest")
        else ServiceResult.Ok(transfers.missingChunks(meta.transferId)).also { announced.putIfAbsent(meta.transferId, conversationId to meta) }

    /**
     * Never checks the conversation; ownership is checked only at complete.
     */
    private fun addChunk(chunk: AttachmentChunkDto): ServiceResult<List<Int>> =
        if (transfers.addChunk(chunk)) ServiceResult.Ok(transfers.missingChunks(chunk.transferId))
        else ServiceResult.Failure("VALIDATION", "chunk does not belong to an announced transfer")

    /**
     * Only the conversation that first announced the transfer can complete it; any other caller
     * sees NOT_FOUND.
     */
    private fun complete(conversationId: String, transferId: String): ServiceResult<AttachmentDto> {
        val (owner, meta) = announced[transferId]?.takeIf { it.first == conversationId }
            ?: return ServiceResult.Failure("NOT_FOUND", "transfer not found in this conversation")
        val missing = transfers.missingChunks(transferId)
        // For example, with chunks 2 and 5 still absent the message is "missing chunks: 2,5" and
        // the transfer is kept, so the client can still send them.
        if (missing.isNotEmpty()) return ServiceResult.Failure("STATE_CONFLICT", "missing chunks: ${missing.joinToString(",")}")
        // A digest mismatch keeps the assembler state and the announcement; only a successful
        // reassembly discards them.
        val bytes = transfers.reassemble(transferId)
            ?: return ServiceResult.Failure("VALIDATION", "attachment digest does not match")
        // Both maps are cleared before storing, so completing the same transfer a second time
        // gives NOT_FOUND.
        transfers.discard(transferId); announced.remove(transferId)
        return ServiceResult.Ok(attachments.store(owner, meta, bytes))
    }

    @Serializable data class MemberRequest(val agentId: String)
    @Serializable data class StartResponseRequest(val triggerMessageId: String, val idempotencyKey: String)
    @Serializable data class StopResponseRequest(val idempotencyKey: String)
    /**
     * The JSON body of every failure response.
     */
    @Serializable data class ErrorBody(val code: String, val message: String)
}

/**
 * Used only inside /{id} routes, where the path parameter is always present.
 */
private val ApplicationCall.id: String get() = parameters["id"]!!

/**
 * Both CONFLICT and STATE_CONFLICT map to 409. Any code not listed here falls back to 500 in
 * reply.
 */
private val failureStatus = mapOf(
    "VALIDATION" to HttpStatusCode.BadRequest, "FORBIDDEN" to HttpStatusCode.Forbidden, "NOT_FOUND" to HttpStatusCode.NotFound,
    "CONFLICT" to HttpStatusCode.Conflict, "STATE_CONFLICT" to HttpStatusCode.Conflict, "UNAVAILABLE" to HttpStatusCode.ServiceUnavailable,
)

/** ServiceResult as HTTP: a value as JSON (an id as {"id":...}, Unit as 204), a failure as its status with code and message. */
private suspend inline fun <reified T> ApplicationCall.reply(result: ServiceResult<T>) = when (result) {
    is ServiceResult.Failure -> respond(failureStatus[result.code] ?: HttpStatusCode.InternalServerError, Host.ErrorBody(result.code, result.message))
    is ServiceResult.Ok -> when (val value = result.value) {
        // Because reply is inline with a reified T, the value is serialised with its declared
        // type. Any String result, not only an id, is wrapped as {"id":...}.
        Unit -> respond(HttpStatusCode.NoContent)
        is String -> respond(mapOf("id" to value))
        else -> respond(value, typeInfo<T>())
    }
}

/**
 * The port printed is the one start actually bound. The shutdown hook calls stop, and join on the
 * current thread blocks forever, keeping the process alive until it is terminated.
 */
fun main() {
    val host = Host(Settings.load())
    val port = host.start()
    Runtime.getRuntime().addShutdownHook(Thread { host.stop() })
    println("Host serving http://127.0.0.1:$port/api")
    Thread.currentThread().join()
}
