package payment.sdk.core;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the payment SDK (billing service, not available here).
 * It answers unpaid: mode 0 keeps the pay points of /payPoint.txt, no pay info is ever given.
 */
public class Achievements {
    public Achievements(MIDlet midlet) {
    }

    public int getMode() {
        return 0;
    }

    public String[] getSmsTarget(int count) {
        return new String[] { "", "" };
    }

    public String getPrice() {
        return "";
    }

    public String getPerSms() {
        return "";
    }

    public String getTitle() {
        return "";
    }

    public String getTip() {
        return "";
    }

    public String getCode() {
        return "";
    }

    public String[] getPayInfo(int index, int service) {
        return null;
    }

    public String getPurchaseUrl() {
        return "";
    }
}
