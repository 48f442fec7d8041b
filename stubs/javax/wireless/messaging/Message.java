package javax.wireless.messaging;

/** Stand-in for WMA (JSR 120), not in the host: interface only. */
public interface Message {
    void setAddress(String address);
}
