/*
 * Sends mail through MailSender to a local SMTP server that accepts one account, then parses what
 * arrived. The config's content becomes the mail subject and its subject field becomes the HTML
 * body part, with files following as attachment parts. A refused sign-in or an unparseable From
 * ends in a false callback and nothing is delivered.
 */
package com.telnevia.basic.model

import com.telnevia.basic.model.entity.MailConfig
import com.telnevia.data.awaitMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import smtp.SmtpServer
import java.io.File
import java.util.Properties
import javax.mail.Session
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart

@RunWith(RobolectricTestRunner::class)
class MailSenderTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val account = "dev@mail.example"
    /**
     * Started as the test instance is built, so each test gets its own server; stopServer shuts it
     * down afterwards.
     */
    private val server = SmtpServer(account, "secret").start()

    @After
    fun stopServer() = server.stop()

    /** Filled as its caller fills it: username is From, password is To, sender and recipient sign in. */
    private fun config(signInPassword: String, from: String = account) = MailConfig().apply {
        host = server.host
        port = server.port.toString()
        username = from
        password = account
        sender = account
        recipient = signInPassword
        content = "GimbalApp：相机配置"
        subject = "user<br>MODEL: Pixel"
    }

    /**
     * sendMail answers through a callback, so awaitMain holds the test until result is set, then
     * the non-null result is returned.
     */
    private fun send(config: MailConfig, files: List<File>): Boolean {
        var result: Boolean? = null
        MailSender().sendMail(config, files) { result = it }
        awaitMain { result != null }
        return result!!
    }

    @Test
    fun aMailWithAnAttachmentArrivesWithItsSubjectBodyAndAttachment() {
        val file = folder.newFile("camera_config.txt").apply { writeText("ISO: 100") }
        assertTrue(send(config("secret"), listOf(file)))

        val mail = server.received.single()
        assertEquals(listOf(account), mail.to)
        // The stored raw data is parsed with a bare Session, so the subject and parts are read
        // exactly as they were sent.
        val message = MimeMessage(Session.getInstance(Properties()), mail.data.inputStream())
        assertEquals("GimbalApp：相机配置", message.subject)
        val parts = message.content as MimeMultipart
        // Part 0 is HTML holding the config's subject field; part 1 is the file, keeping its name
        // and its text.
        assertTrue(parts.getBodyPart(0).isMimeType("text/html"))
        assertEquals("user<br>MODEL: Pixel", parts.getBodyPart(0).content)
        assertEquals("camera_config.txt", parts.getBodyPart(1).fileName)
        assertEquals("ISO: 100", parts.getBodyPart(1).inputStream.reader().readText())
    }

    @Test
    fun aRefusedSignInOrAFromThatIsNoAddressReportsFailure() {
        // Here recipient carries the sign-in password, so a wrong value makes the server refuse
        // the login.
        assertFalse(send(config("wrong"), emptyList()))
        // the message cannot be built, so there is none to send
        assertFalse(send(config("secret", from = "not an address"), emptyList()))
        assertTrue(server.received.isEmpty())
    }
}
