/*
 * Sends one text message at a time from a single background thread. send stores the number and
 * body, sets pending and wakes the thread. run then strips an international prefix from the
 * number, builds the address from prefix and number, opens a MessageConnection, sends, closes it,
 * reports the outcome to the optional callback and clears pending. The whole send happens while
 * the thread holds this object's monitor, so calls to send or setPrefix block until the current
 * message is finished. prefix is read for every message, so it should be set before the first
 * send.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends text messages on a background thread and reports
 * the result to an optional PurchaseScreen.
 */
public final class SmsSender implements Runnable {

    private PurchaseScreen callback = null;
    private String suffix;
    private String prefix;
    private String phoneNumber;
    private String messageBody;
    /**
     * True from an accepted send until run finishes that message; while it is set, send refuses
     * new messages.
     */
    private boolean pending = false;
    private Thread senderThread = null;

    /** Creates the sender and starts its thread.
     * @throws java.lang.ClassNotFoundException Class for
     * Message could not be found.
     */
    public SmsSender() throws ClassNotFoundException {
        // Throws ClassNotFoundException where the messaging API is missing, so in that case no
        // thread is started.
        Class.forName("javax.wireless.messaging.Message");
        this.callback = null;
        if (senderThread == null) {
            senderThread = new Thread(this);
            senderThread.start();
        }
    }

    /** Creates the sender and starts its thread; the result of
    each message is passed to callback.setResult(boolean).
     * @param callback
     * @throws java.lang.ClassNotFoundException
     */
    public SmsSender(PurchaseScreen callback) throws ClassNotFoundException {
        Class.forName("javax.wireless.messaging.Message");
        this.callback = callback;
        if (senderThread == null) {
            senderThread = new Thread(this);
            senderThread.start();
        }
    }

    public synchronized final void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    /** Queues a message; returns false while another one is pending.
     * The data argument is not used.
     * @param number
     * @param message
     * @param data
     * @return
     */
    public final synchronized boolean send(String number, String message, String data) {
        // Accepts a message only when none is waiting; a false return means the caller has to
        // retry later. notify wakes run if it is blocked in wait.
        if (!pending) {
            this.phoneNumber = number;
            this.messageBody = message;
            this.pending = true;
            suffix = null;
            this.notify();
            return true;
        } else {
            return false;
        }
    }

    public final void run() {

        String finalAddress = null;
        MessageConnection smsconn = null;
        TextMessage sms = null;

        while (true) {
            synchronized (this) {
                // wait releases the monitor so send can enter. A message queued while the thread
                // was still busy skips the wait, because pending is already true.
                if (!pending) {
                    try {
                        this.wait();
                    } catch (Exception e) {
                    }
                }
                String number;
                int phoneLen = phoneNumber.length();
                // Strips a leading +86, or else a single +, so +86123 becomes 123 and +44123
                // becomes 44123; numbers without a + are used as given.
                if (phoneLen >= 3 && phoneNumber.substring(0, 3).equals("+86")) {
                    number = phoneNumber.substring(3);
                } else if (phoneLen >= 1 && phoneNumber.substring(0, 1).equals("+")) {
                    number = phoneNumber.substring(1);
                } else {
                    number = phoneNumber;
                }
                smsconn = null;

                try {
                    // The address is prefix followed by the number, with a colon and suffix only
                    // when suffix is non-null; send resets suffix to null.
                    if (suffix != null) {
                        finalAddress = prefix + number + ":" + suffix;
                    } else {
                        finalAddress = prefix + number;
                    }
                    boolean sent = false;
                    try {
                        smsconn = (MessageConnection) Connector.open(finalAddress);
                        sms = (TextMessage) smsconn.newMessage(MessageConnection.TEXT_MESSAGE);
                        sms.setAddress(finalAddress);

                        // SMS message body text content.
                        sms.setPayloadText(this.messageBody);
                        smsconn.send(sms);
                        sent = true;
                    } catch (Exception e) {
                        System.out.println(e.getMessage());
                    } finally {
                        // Runs whether or not sending worked, so the connection is closed and
                        // setResult gets false when opening, building or sending the message
                        // failed.
                        if (smsconn != null) {
                            smsconn.close();
                        }
                        if (callback != null) {
                            callback.setResult(sent);
                        }
                    }
                } catch (IOException e) {
                    System.out.println(e.getMessage());
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                } finally {
                    // Clearing pending here, still inside the monitor, lets the next send be
                    // accepted once the lock is released.
                    pending = false;
                }
            }
        }
    }
}
