/**
 * Common fields for Fighter and Monster: name, description, price, icon id, and a stack limit that
 * starts at 99.
 */
public class Actor {
    String name;
    String description;
    short price;

    byte iconId;
    short stackLimit = 99;

    static final byte TYPE_A = 0;
    static final byte TYPE_B = 1;
    static final byte TYPE_C = 2;
    static final byte TYPE_D = 3;
}
