// Stand-in for JSR-120 (WMA): the interface only, with no implementation.
package javax.wireless.messaging;

/**
 * WMA's getPayloadText is absent here.
 */
public interface TextMessage extends Message {
    void setPayloadText(String data);
}
