/*
 * Stand-in for the cloud server behind CloudRequester (outside, not to be had here): a small HTTP
 * server on loopback that answers each action the app sends, in the shapes its entity classes read.
 * It does the real work for what it holds under its data folder: files under
 * files/<product>/<type>/<subtype>/<version>/ are listed with their true size and MD5 and served
 * (files/any/<type>/... are held for every product that has no folder of its own),
 * feedback is stored and listed back by thread, uploaded avatars and logs are kept and avatars
 * served, activities.json and skills.json are listed by language (skills by type, and by product
 * when one is asked for). Accounts are kept while it runs: an e-mail address or a phone number
 * registers once (again: "already exists"), a phone number only with the last code sent to it (the
 * texts sent are in [smsSent]), and only a registered number logs in. The reports and the splash
 * image are plain stand-ins that accept any well-formed request.
 *
 * The app reaches it through one setting, the JVM's proxies (http.proxyHost and http.proxyPort, and
 * https.proxyHost and https.proxyPort, which OkHttp follows; pointAppHere() sets them):
 * CloudRequester's addresses stay as written and no request goes to them. An HTTPS request comes as
 * a CONNECT to the proxy port, and its bytes are passed as they are to the HTTPS side of this server,
 * whose certificate for app.cloud.example is the key in the JVM's trust store (javax.net.ssl.trustStore
 * and javax.net.ssl.trustStorePassword; the build makes it with keytool). The download addresses it
 * hands out point at itself on 127.0.0.1.
 * Run alone: CloudServer <port> <data folder>, with those two trust store properties.
 */
package cloud

import com.alibaba.fastjson.JSON
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread

class CloudServer(private val dataDir: File) {
    private var server: HttpServer? = null
    private var secureServer: HttpsServer? = null
    private var proxy: ServerSocket? = null
    private val feedback = mutableListOf<MutableMap<String, Any?>>()
    private val accounts = mutableSetOf<String>()

    /** Each text message sent: the phone number and the code in it. */
    val smsSent = mutableListOf<Pair<String, String>>()

    private val random = SecureRandom()

    val port: Int get() = server!!.address.port
    private val base get() = "http://127.0.0.1:$port"

    /** The port that takes the CONNECT of an HTTPS request. */
    val proxyPort: Int get() = proxy!!.localPort

    fun start(port: Int = 0): CloudServer {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { exchange -> exchange.use { handle(it) } }
            start()
        }
        secureServer = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(certificateContext())
            createContext("/") { exchange -> exchange.use { handle(it) } }
            start()
        }
        proxy = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).also { socket ->
            thread(isDaemon = true) {
                while (true) {
                    val client = runCatching { socket.accept() }.getOrNull() ?: break
                    thread(isDaemon = true) { tunnel(client) }
                }
            }
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        secureServer?.stop(0)
        proxy?.close()
    }

    /** The one setting that points the app at this server. */
    fun pointAppHere() {
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", port.toString())
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", proxyPort.toString())
    }

    /** The key and certificate of app.cloud.example, as the trust store holds them. */
    private fun certificateContext(): SSLContext {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val store = KeyStore.getInstance("PKCS12").apply {
            File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { load(it, password) }
        }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }

    /** An HTTPS request through the proxy: after its CONNECT, its bytes go both ways as they are. */
    private fun tunnel(client: Socket) {
        val input = client.getInputStream()
        val head = StringBuilder()
        while (!head.endsWith("\r\n\r\n")) {
            val b = input.read()
            if (b < 0) return client.close()
            head.append(b.toChar())
        }
        if (!head.startsWith("CONNECT ")) return client.close()
        val upstream = Socket(InetAddress.getLoopbackAddress(), secureServer!!.address.port)
        client.getOutputStream().apply { write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray()); flush() }
        thread(isDaemon = true) { pipe(upstream, client) }
        pipe(client, upstream)
    }

    private fun pipe(from: Socket, to: Socket) {
        runCatching { from.getInputStream().copyTo(to.getOutputStream()) }
        runCatching { to.close() }
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val held = File(dataDir, path.removePrefix("/"))
        when {
            path.startsWith("/files/") || path.startsWith("/avatars/") -> if (held.isFile && held.canonicalPath.startsWith(dataDir.canonicalPath)) {
                exchange.sendResponseHeaders(200, held.length())
                held.inputStream().use { it.copyTo(exchange.responseBody) }
            } else {
                exchange.sendResponseHeaders(404, -1)
            }
            path.endsWith("/CM/api") -> {
                val params = parse(exchange.requestURI.rawQuery).toMutableMap()
                val files = mutableMapOf<String, ByteArray>()
                val type = exchange.requestHeaders.getFirst("Content-Type") ?: ""
                val body = exchange.requestBody.readBytes()
                if (type.startsWith("multipart/form-data")) {
                    multipart(body, type.substringAfter("boundary=").trim('"'), params, files)
                } else {
                    params.putAll(parse(String(body)))
                }
                val answer = JSON.toJSONString(answer(params, files)).toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json;charset=utf-8")
                exchange.sendResponseHeaders(200, answer.size.toLong())
                exchange.responseBody.write(answer)
            }
            else -> exchange.sendResponseHeaders(404, -1)
        }
    }

    private fun answer(p: Map<String, String>, files: Map<String, ByteArray>): Map<String, Any?> {
        fun has(vararg names: String) = names.all { !p[it].isNullOrEmpty() }
        return when (p["action"]) {
            "1001" -> code(if (!has("mail")) FORMAT_ERROR else if (register(p["mail"]!!)) OK else ACCOUNT_ALREADY_EXIST)
            "1011" -> if (has("phone")) {
                synchronized(smsSent) { smsSent += p["phone"]!! to "%04d".format(random.nextInt(10000)) }
                code(OK)
            } else code(FORMAT_ERROR)
            "1012" -> code(when {
                !has("phone", "code") -> FORMAT_ERROR
                synchronized(smsSent) { smsSent.lastOrNull { it.first == p["phone"] }?.second } != p["code"] -> AUTHCODE_INCORRECT
                register(p["phone"]!!) -> OK
                else -> ACCOUNT_ALREADY_EXIST
            })
            "1013" -> code(if (!has("phone", "code")) FORMAT_ERROR else if (synchronized(accounts) { p["phone"] in accounts }) OK else ACCOUNT_NOT_EXIST)
            "1004", "1005", "1006" -> code(if (has("pn")) OK else FORMAT_ERROR)
            "1007" -> {
                val image = files["file"]
                if (image == null || !has("mailaddress")) return code(FORMAT_ERROR)
                avatar(p["mailaddress"]!!).apply { parentFile.mkdirs() }.writeBytes(image)
                code(OK)
            }
            "1008" -> {
                val avatar = avatar(p["mail"] ?: "")
                if (avatar.isFile) code(OK, "$base/avatars/${avatar.name}") else code(ICON_NOT_EXIST)
            }
            "1009" -> code(OK) + ("result" to cells(p["p"] ?: "", "LAUNCHIMG", null).take(1))
            "3001" -> {
                val cells = cells(p["p"] ?: "", p["t"] ?: "", p["st"]?.toInt())
                code(OK) + ("result" to if (p["l"] == "1") cells.take(1) else cells)
            }
            "4001" -> submitFeedback(p)
            "4002" -> {
                val roots = feedback.filter { it["parentFid"] == -1 && it["operUser"] == p["mail"] }.map { it["fid"] }
                code(OK) + ("result" to feedback.filter { it["fid"] in roots || it["parentFid"] in roots })
            }
            "6001" -> code(OK) + ("result" to listed("activities.json", p) { true })
            "7001" -> code(OK) + ("result" to listed("skills.json", p) { it["itype"]?.toString() == p["t"] && (p["p"] == null || it["product"] == p["p"]) })
            "8001" -> {
                val log = files["file"] ?: return code(FORMAT_ERROR)
                File(dataDir, "logs").apply { mkdirs() }.resolve("${System.currentTimeMillis()}.log").writeBytes(log)
                code(OK)
            }
            else -> code(FORMAT_ERROR)
        }
    }

    /** False when the account exists already. */
    private fun register(account: String) = synchronized(accounts) { accounts.add(account) }

    private fun submitFeedback(p: Map<String, String>): Map<String, Any?> {
        val parent = p["fid"]?.toIntOrNull() ?: -1
        if (p["mail"].isNullOrEmpty() || p["content"].isNullOrEmpty()) return code(FORMAT_ERROR)
        synchronized(feedback) {
            if (parent != -1 && feedback.none { it["fid"] == parent && it["parentFid"] == -1 }) return code(PROCESS_ERROR)
            feedback.add(mutableMapOf("fid" to feedback.size + 1, "parentFid" to parent,
                "toId" to (p["tid"]?.toIntOrNull() ?: -1), "content" to p["content"], "operUser" to p["mail"],
                "operTime" to System.currentTimeMillis() / 1000, "status" to 0, "isgood" to 0, "type" to 0))
        }
        return code(OK)
    }

    /** The files held for a product and type, newest first, the newest of each subtype active. */
    private fun cells(product: String, type: String, subtype: Int?): List<Map<String, Any?>> {
        val typeDir = File(dataDir, "files/$product/$type").takeIf { it.isDirectory } ?: File(dataDir, "files/any/$type")
        val subDirs = typeDir.listFiles { f -> f.isDirectory && (subtype == null || f.name == subtype.toString()) }
            ?: return emptyList()
        return subDirs.flatMap { sub ->
            val versions = sub.listFiles { f -> f.isDirectory }.orEmpty()
                .mapNotNull { v -> v.listFiles { f -> f.isFile }?.firstOrNull() }
                .sortedByDescending { it.lastModified() }
            versions.mapIndexed { i, file ->
                mapOf("id" to file.hashCode(), "subid" to sub.name.toIntOrNull(), "type" to type,
                    "productName" to product, "version" to file.parentFile.name, "fileSize" to file.length(),
                    "localPath" to "$base/${file.relativeTo(dataDir).invariantSeparatorsPath}",
                    "checkSum" to md5(file), "descEn" to "", "descCh" to "", "isActive" to if (i == 0) 1 else 0,
                    "build" to file.lastModified(), "thumbnail" to "")
            }
        }.sortedByDescending { it["build"] as Long }
    }

    private fun listed(name: String, p: Map<String, String>, keep: (Map<String, Any?>) -> Boolean): List<Map<String, Any?>> {
        val file = File(dataDir, name)
        if (!file.isFile) return emptyList()
        @Suppress("UNCHECKED_CAST")
        val all = JSON.parseArray(file.readText()) as List<Map<String, Any?>>
        return all.filter { it["ilanguage"]?.toString() == (p["l"] ?: "1") && keep(it) }
    }

    private fun avatar(mail: String) = File(dataDir, "avatars/${md5(mail.toByteArray())}.jpg")

    private fun code(code: Int, message: String? = null): Map<String, Any?> = mapOf("code" to code, "message" to message)

    private fun md5(file: File) = md5(file.readBytes())

    private fun md5(bytes: ByteArray) = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun parse(query: String?): Map<String, String> = query.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun multipart(body: ByteArray, boundary: String, params: MutableMap<String, String>, files: MutableMap<String, ByteArray>) {
        val text = String(body, Charsets.ISO_8859_1)
        for (part in text.split("--$boundary").drop(1).dropLast(1)) {
            val head = part.substringBefore("\r\n\r\n")
            val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            if ("filename=" in head) files[name] = content else params[name] = String(content)
        }
    }

    companion object {
        const val OK = 200
        const val PROCESS_ERROR = 1000
        const val ACCOUNT_NOT_EXIST = 1012
        const val ACCOUNT_ALREADY_EXIST = 1013
        const val AUTHCODE_INCORRECT = 1014
        const val ICON_NOT_EXIST = 1102
        const val FORMAT_ERROR = 1101

        @JvmStatic
        fun main(args: Array<String>) {
            CloudServer(File(args[1])).start(args[0].toInt())
        }
    }
}
