/*
 * Builds HTML e-mails with JavaMail and sends them, in one call with file attachments and one
 * without. Each send runs on the RxJava io scheduler. It opens a Session from
 * info.buildProperties(), builds a MimeMessage, connects the session transport with info.sender
 * and info.recipient as credentials, sends the message and closes the transport. The outcome
 * becomes a single Boolean that is handed to the callback on the Android main thread, so callers
 * may update UI from it.
 */
package com.telnevia.basic.model

import com.telnevia.basic.model.entity.MailConfig
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.Date
import javax.activation.DataHandler
import javax.activation.FileDataSource
import javax.mail.Message
import javax.mail.Session
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart
import javax.mail.internet.MimeUtility

class MailSender {
    /** 创建邮件信息  */
    private fun createMessage(info: MailConfig, session: Session, files: List<File>): Message? {
        // Fields are mapped as the code reads them: From is info.username, To is info.password,
        // the subject line is info.content and the HTML body is info.subject. Any exception while
        // building is printed and turns into a null return.
        try {
            val message: Message = MimeMessage(session)
            message.setFrom(InternetAddress(info.username))
            message.setRecipient(Message.RecipientType.TO, InternetAddress(info.password))
            message.subject = info.content
            message.sentDate = Date()
            val text = MimeBodyPart()
            text.setContent(info.subject, "text/html;charset=UTF-8")
            val mm = MimeMultipart()
            mm.addBodyPart(text)
            // Each file becomes its own part after the text part, so an empty list yields a
            // message holding only the body.
            for (file in files) {
                //添加邮件附件
                val attach = MimeBodyPart()
                val dh = DataHandler(FileDataSource(file))
                attach.dataHandler = dh
                // encodeText uses MIME encoded-word encoding, so non-ASCII file names survive in
                // the header, while pure ASCII names pass through unchanged.
                attach.fileName = MimeUtility.encodeText(dh.name)
                mm.addBodyPart(attach)
            }
            mm.setSubType("mixed")
            message.setContent(mm)
            // saveChanges updates headers such as Content-Type to match the multipart content just
            // set.
            message.saveChanges()
            return message
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /** 发送邮件 */
    fun sendMail(info: MailConfig, files: List<File>, callback: (Boolean) -> Unit) {
        // Building and sending run on an io thread because connecting and sending over SMTP block.
        Schedulers.io().scheduleDirect {
            // 此处配置邮箱账户的相关信息，smtp域名，发件人，收件人，链接（链接是smtp，发送邮件的相关信息，部分邮箱账户并不需要这些信息，但一般去公司账户需要这些）
            val session = Session.getInstance(info.buildProperties())
            var success = true
            try {
                val message = createMessage(info, session, files)
                val transport = session.transport
                transport.connect(info.sender, info.recipient)
                try {
                    // If createMessage returned null, the !! throws here, and the outer catch
                    // turns that into success = false.
                    transport.sendMessage(message, message!!.allRecipients)
                } finally {
                    // Closing in finally releases the connection whether or not sendMessage
                    // throws.
                    transport.close()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                success = false
            }
            // The callback runs on the main thread even though the work ran on io, and it gets
            // exactly one value per call.
            AndroidSchedulers.mainThread().scheduleDirect {
                callback(success)
            }
        }
    }

    /**
     * Follows the same flow as sendMail but builds the message inline with only the HTML text
     * part, so there is no null-message path. Any failure, such as a bad address or a refused
     * login, ends in success = false.
     */
    fun sendMailWithoutAttachments(info: MailConfig, callback: (Boolean) -> Unit) {
        Schedulers.io().scheduleDirect {
            // 此处配置邮箱账户的相关信息，smtp域名，发件人，收件人，链接（链接是smtp，发送邮件的相关信息，部分邮箱账户并不需要这些信息，但一般去公司账户需要这些）
            val session = Session.getInstance(info.buildProperties())
            var success = true
            try {
                //创建邮件信息
                val message = MimeMessage(session)
                message.setFrom(InternetAddress(info.username))
                message.setRecipient(Message.RecipientType.TO, InternetAddress(info.password))
                message.subject = info.content
                message.sentDate = Date()
                val text = MimeBodyPart()
                text.setContent(info.subject, "text/html;charset=UTF-8")
                val mm = MimeMultipart()
                mm.addBodyPart(text)
                message.setContent(mm)
                val transport = session.transport
                transport.connect(info.sender, info.recipient)
                try {
                    transport.sendMessage(message, message.allRecipients)
                } finally {
                    transport.close()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                success = false
            }
            AndroidSchedulers.mainThread().scheduleDirect {
                callback(success)
            }
        }
    }
}
