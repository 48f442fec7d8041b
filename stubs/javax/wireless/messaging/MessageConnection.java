package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Stand-in for WMA (JSR 120), not in the host: interface only. Nothing implements it and the
 * host's Connector has no sms protocol, so opening "sms://..." fails and a send is never paid.
 */
public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
