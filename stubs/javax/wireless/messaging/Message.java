// Stand-in for JSR-120 (WMA): the interface only, so Class.forName("...Message") succeeds.
// There is no implementation anywhere: no connection can send, so nothing is ever paid.
package javax.wireless.messaging;

/**
 * WMA's Message also declares getAddress and getTimestamp, which are absent here.
 */
public interface Message {
    void setAddress(String addr);
}
