package javax.wireless.messaging;

/** Stand-in for WMA (JSR 120), not in the host: interface only. */
public interface TextMessage extends Message {
    void setPayloadText(String text);
}
