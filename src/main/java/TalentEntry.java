/**
 * Mutable field holder with no methods; callers fill and read every field directly.
 */
public class TalentEntry {
    String name;
    String description;
    byte roleId;
    byte row;
    byte column;
    byte maxLevel;
    byte kind;
    short value;
    byte levelReq;
    byte iconIndex;
}
