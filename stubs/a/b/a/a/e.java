package a.b.a.a;

/** Stand-in for the leaderboard SDK's result: if_() 0 = ok, -1 = failed; a() the message. */
public interface e {
    int if_();

    String a();
}
