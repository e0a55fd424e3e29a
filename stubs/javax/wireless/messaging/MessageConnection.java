// Stand-in for JSR-120 (WMA): the interface only. No class implements it, so
// Connector.open("sms://...") still fails on the host and no send can succeed.
package javax.wireless.messaging;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    /**
     * WMA's receive and listener members are absent here.
     */
    Message newMessage(String type);

    void send(Message msg) throws IOException, InterruptedIOException;
}
