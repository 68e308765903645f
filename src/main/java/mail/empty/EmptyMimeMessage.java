/*
 * A MIME message that carries headers but never a body. Each constructor leaves the content as an
 * empty byte array, reads return empty streams and the size is always reported as 0. It is built
 * without a session.
 */
package mail.empty;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;

public class EmptyMimeMessage extends MimeMessage {
    public EmptyMimeMessage() throws MessagingException {
        super((Session)null);
        super.content = new byte[0];
    }

    public EmptyMimeMessage(InternetHeaders headers) throws MessagingException {
        super((Session)null);
        super.headers = headers;
        super.content = new byte[0];
    }

    public EmptyMimeMessage(InputStream is) throws MessagingException {
        // The superclass parses the whole stream, body included, and the body is then dropped by
        // replacing the content.
        super((Session)null, is);
        super.content = new byte[0];
    }

    @Override
    protected InputStream getContentStream() {
        return new ByteArrayInputStream(super.content);
    }

    @Override
    public InputStream getInputStream() {
        return new ByteArrayInputStream(super.content);
    }

    @Override
    public int getSize() {
        return 0;
    }

    @Override
    public void setDataHandler(DataHandler dh) throws MessagingException {
        // Content setters that go through setDataHandler, such as setContent, therefore fail with
        // this exception instead of adding a body.
        throw new MessagingException("Can't set content for MessageHeaders");
    }
}
