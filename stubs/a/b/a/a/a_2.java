package a.b.a.a;

/** Stand-in for the leaderboard SDK's result listener (declaration only). */
public interface a_2 {
    void a(int request, e result);
}
