// Stand-in of the app's backend, which can't be had here: a small in-memory HTTP server on loopback that serves
// the paths of src/main/swagger/api.yaml and does their work on the data it holds. Each area of the API registers
// its routes from its own file (see install()).
package stubserver

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.swagger.client.JSON
import io.swagger.client.model.ActivityOutputModel
import io.swagger.client.model.FacultyMemberCourseViewModel
import org.joda.time.DateTime
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

class HttpError(val status: Int, message: String) : Exception(message)

class Part(val name: String, val fileName: String?, val contentType: String?, val bytes: ByteArray) {
    val text: String get() = String(bytes, Charsets.UTF_8)
}

class Request(val method: String, val path: String, val query: Map<String, String>, val contentType: String,
              val body: ByteArray, val token: String?) {
    val user: User? = token?.let { StubServer.tokens[it] }

    /** The signed-in user; 401 without a valid bearer token. */
    val me: User get() = user ?: throw HttpError(401, "Authorization has been denied for this request.")

    val form: Map<String, String> by lazy { if (contentType.startsWith("application/x-www-form-urlencoded")) parseQuery(String(body)) else emptyMap() }
    val parts: List<Part> by lazy { if (contentType.startsWith("multipart/")) parseMultipart(contentType, body) else emptyList() }

    fun q(name: String): String? = query.entries.firstOrNull { it.key.equals(name, true) }?.value
    fun str(name: String): String = q(name) ?: throw HttpError(400, "$name is required")
    fun long(name: String): Long = str(name).toLongOrNull() ?: throw HttpError(400, "$name is not a number")
    fun int(name: String): Int = long(name).toInt()
    fun longs(name: String): List<Long> = (q(name) ?: "").split(',').mapNotNull { it.trim().toLongOrNull() }
    fun <T> body(type: Class<T>): T = StubServer.gson.fromJson(String(body, Charsets.UTF_8), type)
        ?: throw HttpError(400, "The request body is required")
    fun file(): Part = parts.firstOrNull { it.fileName != null } ?: throw HttpError(400, "A file is required")
}

/** A course with its owner and enrolled students; the model is what the faculty member's API returns. */
class Course(val model: FacultyMemberCourseViewModel, val owner: User) {
    val id: Long get() = model.id
    val students = mutableListOf<User>()
}

class User(val id: String, var email: String, var password: String, val type: String, var name: String,
           var displayName: String, var bio: String?, var countryId: Int?, var gender: String?, var universityId: String?) {
    val numId: Long = StubServer.nextId()
    val createdAt: DateTime = DateTime.now()
    var universityName: String? = null
    var college: String? = null
    var phoneNumber: String? = null
    var language: String = "English"
    /** The profile as it was before each change the student saved. */
    val log = mutableListOf<io.swagger.client.model.StudentViewModel>()
    var deleted = false
    val isStudent get() = type == "Student"
}

object StubServer {
    // The client's own Gson (joda dates); its ApiClient is only read for java.util.Date, which no model uses.
    val gson: Gson = JSON(null).gson
    val port: Int = (System.getProperty("stub.port") ?: System.getenv("STUB_PORT") ?: "8089").toInt()
    val baseUrl = "http://localhost:$port"

    private val routes = HashMap<String, (Request) -> Any?>()
    private var server: HttpServer? = null
    private val ids = AtomicLong(1000)

    val users = mutableListOf<User>()
    val tokens = HashMap<String, User>()
    val files = HashMap<String, Pair<String?, ByteArray>>()
    val courses = mutableListOf<Course>()
    val activities = HashMap<String, MutableList<ActivityOutputModel>>()
    /** "METHOD path" of every request received, for tests to see what reached the server. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf<String>())

    fun nextId(): Long = ids.incrementAndGet()

    fun route(method: String, path: String, handler: (Request) -> Any?) {
        routes["$method ${path.lowercase()}"] = handler
    }

    /** Keeps an uploaded file and returns the URL it is served at. */
    fun store(part: Part): String {
        val key = "${nextId()}-${(part.fileName ?: "file").replace(Regex("[^A-Za-z0-9._-]"), "_")}"
        files[key] = part.contentType to part.bytes
        return "$baseUrl/files/$key"
    }

    fun user(id: String?): User = users.firstOrNull { it.id == id && !it.deleted } ?: throw HttpError(404, "The user was not found.")

    fun newUser(email: String?, password: String?, type: String, name: String?, displayName: String?, bio: String?,
                countryId: Int?, gender: String?, universityId: String?): User {
        if (email.isNullOrBlank() || password.isNullOrBlank()) throw HttpError(400, "The email and the password are required.")
        if (users.any { it.email.equals(email, true) && !it.deleted }) throw HttpError(400, "The email $email is already taken.")
        return User(UUID.randomUUID().toString(), email, password, type, name ?: "", displayName ?: "", bio, countryId,
            gender, universityId).also { users.add(it) }
    }

    fun course(id: Long?): Course = courses.firstOrNull { it.id == id } ?: throw HttpError(404, "The course was not found.")

    /** A new course of [owner] with its own enrolling code; [fill] sets the fields the faculty member gave. */
    fun newCourse(owner: User, fill: (FacultyMemberCourseViewModel) -> Unit = {}): Course {
        var code: String
        do code = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("") while (courses.any { it.model.enrollingCode == code })
        val model = FacultyMemberCourseViewModel().id(nextId()).enrollingCode(code).isRegistrationOpen(true)
            .facultyMemberId(owner.numId).createdAt(DateTime.now()).updatedAt(DateTime.now())
        fill(model)
        return Course(model, owner).also { courses.add(it) }
    }

    fun userByNum(id: Long?): User = users.firstOrNull { it.numId == id && !it.deleted } ?: throw HttpError(404, "The user was not found.")

    /** Records an activity in the feed of [to], as the API implies for messages, excuses, warnings and the like. */
    fun activity(to: User, type: ActivityOutputModel.TypeEnum, from: User?, course: Course?, content: String?,
                 fill: (ActivityOutputModel) -> Unit = {}) {
        if (to == from) return
        val model = ActivityOutputModel().id(nextId()).type(type).isSeen(false).createdAt(DateTime.now())
            .fromUserName(from?.displayName?.ifEmpty { from.name }).courseTitle(course?.model?.title)
            .courseId(course?.id).content(content)
        fill(model)
        activities.getOrPut(to.id) { mutableListOf() }.add(0, model)
    }

    /** Starts the server once per process; a second call, or a port already served, is a no-op. */
    @Synchronized
    fun start(): StubServer {
        if (server != null) return this
        install()
        try {
            server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
                createContext("/") { handle(it) }
                executor = Executors.newFixedThreadPool(4)
                start()
            }
        } catch (e: BindException) {
            // Another class loader of this process (or another process) serves the port already.
        }
        return this
    }

    private fun install() {
        route("GET", "/ping") { "ok" }
        accountRoutes()
        activityRoutes()
        adRoutes()
        pushNotificationRoutes()
        courseRoutes()
        attendanceRoutes()
        excuseRoutes()
        warningRoutes()
        broadcastRoutes()
        messageRoutes()
        chatRoutes()
        boardRoutes(books, "Books", "SearchPosts", "postId")
        boardRoutes(events, "Events", "SearchEvents", "eventId")
        pollRoutes()
        materialRoutes()
        examRoutes()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        var status = 200
        var contentType = "application/json; charset=utf-8"
        var out: ByteArray
        try {
            if (exchange.requestMethod == "GET" && path.startsWith("/files/")) {
                val file = files[path.removePrefix("/files/")] ?: throw HttpError(404, "No such file")
                contentType = file.first ?: "application/octet-stream"
                out = file.second
            } else {
                requests.add("${exchange.requestMethod} $path")
                val handler = routes["${exchange.requestMethod} ${path.lowercase()}"] ?: throw HttpError(404, "No route for $path")
                val auth = exchange.requestHeaders.getFirst("Authorization")
                val request = Request(exchange.requestMethod, path, parseQuery(exchange.requestURI.rawQuery ?: ""),
                    exchange.requestHeaders.getFirst("Content-Type") ?: "", exchange.requestBody.readBytes(),
                    auth?.removePrefix("Bearer ")?.trim())
                val result = synchronized(this) { handler(request) }
                if (result == null || result == Unit) {
                    status = 204
                    out = ByteArray(0)
                } else {
                    out = gson.toJson(result).toByteArray()
                }
            }
        } catch (e: HttpError) {
            status = e.status
            out = gson.toJson(mapOf("error" to "request_failed", "error_description" to e.message)).toByteArray()
        } catch (e: Exception) {
            e.printStackTrace()
            status = 500
            out = gson.toJson(mapOf("error" to "server_error", "error_description" to (e.message ?: e.toString()))).toByteArray()
        }
        exchange.responseHeaders.set("Content-Type", contentType)
        exchange.sendResponseHeaders(status, if (status == 204) -1 else out.size.toLong())
        exchange.responseBody.use { it.write(out) }
    }
}

fun parseQuery(raw: String): Map<String, String> = raw.split('&').filter { it.isNotEmpty() }.associate {
    val i = it.indexOf('=')
    val key = URLDecoder.decode(if (i < 0) it else it.substring(0, i), "UTF-8")
    key to (if (i < 0) "" else URLDecoder.decode(it.substring(i + 1), "UTF-8"))
}

fun parseMultipart(contentType: String, body: ByteArray): List<Part> {
    val boundary = ("--" + contentType.substringAfter("boundary=").trim('"')).toByteArray(Charsets.ISO_8859_1)
    val text = String(body, Charsets.ISO_8859_1)
    val sep = String(boundary, Charsets.ISO_8859_1)
    return text.split(sep).drop(1).filter { !it.startsWith("--") }.map { chunk ->
        val headerEnd = chunk.indexOf("\r\n\r\n")
        val headers = chunk.substring(0, headerEnd)
        val content = chunk.substring(headerEnd + 4).removeSuffix("\r\n")
        val disposition = headers.lines().firstOrNull { it.startsWith("Content-Disposition", true) } ?: ""
        Part(Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: "",
            Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1),
            headers.lines().firstOrNull { it.startsWith("Content-Type", true) }?.substringAfter(':')?.trim(),
            content.toByteArray(Charsets.ISO_8859_1))
    }
}

fun main() {
    StubServer.start()
    println("Stub server on ${StubServer.baseUrl}")
    Thread.currentThread().join()
}
