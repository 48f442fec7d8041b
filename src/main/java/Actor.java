public class Actor {
    String name;
    String description;
    short width;

    byte level;
    short hp = 99;

    static final byte TYPE_A = 0;
    static final byte TYPE_B = 1;
    static final byte TYPE_C = 2;
    static final byte TYPE_D = 3;
}
