/*
 * Holds SMTP mail settings and message fields; buildProperties turns only host, port and auth into
 * mail session properties, adding the port only when it is non-empty.
 */
package com.telnevia.basic.model.entity

import java.util.Properties

class MailConfig {
    var host = ""
    var port = ""
    var username = ""
    var password = ""
    var sender = ""
    var recipient = ""
    var auth = true
    var content = ""
    var subject = ""

    fun buildProperties(): Properties {
        val props = Properties()
        // 设置发送邮件的邮件服务器的属性
        props["mail.host"] = host
        props["mail.transport.protocol"] = "smtp"
        if (port.isNotEmpty()) {
            props["mail.smtp.port"] = port
        }
        props["mail.smtp.auth"] = if (auth) "true" else "false"
        return props
    }
}
