/*
 * Stand-in for the SMTP server that MailSender sends through (outside, not to be had here): a small
 * server on loopback that speaks the SMTP dialogue (EHLO/HELO, AUTH PLAIN and LOGIN against the one
 * account it is given, MAIL FROM, RCPT TO, DATA with dot-unstuffing, RSET, NOOP, QUIT) and keeps
 * each message it accepts, as received, with its envelope. Mail is taken only after sign-in.
 */
package smtp

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class SmtpServer(private val user: String, private val password: String) {
    class Mail(val from: String, val to: List<String>, val data: ByteArray)

    /** The messages accepted, in order. */
    val received = CopyOnWriteArrayList<Mail>()
    private lateinit var socket: ServerSocket

    val host: String get() = socket.inetAddress.hostAddress
    val port: Int get() = socket.localPort

    fun start(): SmtpServer {
        socket = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            while (true) {
                val client = try {
                    socket.accept()
                } catch (e: IOException) {
                    break
                }
                thread(isDaemon = true) { client.use { serve(it) } }
            }
        }
        return this
    }

    fun stop() = socket.close()

    private fun serve(client: Socket) {
        // ISO-8859-1 keeps every byte of the message as it came
        val input = BufferedReader(InputStreamReader(client.getInputStream(), Charsets.ISO_8859_1))
        val out = client.getOutputStream()
        out.reply("220 localhost ESMTP")
        var signedIn = false
        var from: String? = null
        val to = mutableListOf<String>()
        while (true) {
            val line = input.readLine() ?: return
            val arg = line.substringAfter(' ', "")
            when (line.substringBefore(' ').uppercase()) {
                "EHLO" -> out.reply("250-localhost\r\n250-8BITMIME\r\n250 AUTH PLAIN LOGIN")
                "HELO" -> out.reply("250 localhost")
                "AUTH" -> {
                    // A second AUTH runs sign-in again even after one has succeeded, and if that
                    // retry fails the session is signed out. A standard SMTP server instead
                    // answers 503 to any AUTH after a successful one and stays signed in.
                    signedIn = signIn(arg, input, out)
                    out.reply(if (signedIn) "235 2.7.0 Authentication successful" else "535 5.7.8 Authentication credentials invalid")
                }
                "MAIL" -> if (!signedIn) {
                    out.reply("530 5.7.0 Authentication required")
                } else {
                    from = address(arg)
                    to.clear()
                    out.reply("250 OK")
                }
                "RCPT" -> if (from == null) out.reply("503 5.5.1 MAIL first") else {
                    to += address(arg)
                    out.reply("250 OK")
                }
                "DATA" -> if (to.isEmpty()) out.reply("503 5.5.1 RCPT first") else {
                    out.reply("354 End data with <CR><LF>.<CR><LF>")
                    val data = StringBuilder()
                    while (true) {
                        val l = input.readLine() ?: return
                        if (l == ".") break
                        data.append(if (l.startsWith(".")) l.substring(1) else l).append("\r\n")
                    }
                    received += Mail(from!!, to.toList(), data.toString().toByteArray(Charsets.ISO_8859_1))
                    from = null
                    to.clear()
                    out.reply("250 OK")
                }
                "RSET" -> {
                    from = null
                    to.clear()
                    out.reply("250 OK")
                }
                "NOOP" -> out.reply("250 OK")
                "QUIT" -> return out.reply("221 Bye")
                else -> out.reply("502 5.5.2 Command not recognised")
            }
        }
    }

    private fun signIn(arg: String, input: BufferedReader, out: OutputStream): Boolean {
        fun answer(prompt: String): String {
            out.reply("334 $prompt")
            return input.readLine() ?: ""
        }
        fun decode(s: String) = try {
            String(Base64.getDecoder().decode(s.trim()), Charsets.UTF_8)
        } catch (e: IllegalArgumentException) {
            ""
        }
        val mechanism = arg.substringBefore(' ').uppercase()
        val initial = arg.substringAfter(' ', "")
        return when (mechanism) {
            // authorisation id NUL user NUL password
            "PLAIN" -> decode(initial.ifEmpty { answer("") }).split('\u0000').let { it.size == 3 && it[1] == user && it[2] == password }
            "LOGIN" -> decode(initial.ifEmpty { answer("VXNlcm5hbWU6") }) == user && decode(answer("UGFzc3dvcmQ6")) == password
            else -> false
        }
    }

    private fun address(arg: String) = arg.substringAfter(':').trim().substringBefore(' ').removePrefix("<").removeSuffix(">")

    private fun OutputStream.reply(line: String) {
        write("$line\r\n".toByteArray(Charsets.ISO_8859_1))
        flush()
    }
}
