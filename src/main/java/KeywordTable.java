/**
 * Plain data holder: a byte code, two strings and four shorts, no methods.
 */
public class KeywordTable {

    /**
     * Four distinct byte constants; nothing here ties them to typeCode.
     */
    static final byte KIND_CASE = 0, KIND_NEW = 1, KIND_OTHER = 2, KIND_FOR = 3;

    byte typeCode;

    String name, description;

    short rewardItem;

    short rewardCount;

    short flagIndex;

    short charOffset;
}
