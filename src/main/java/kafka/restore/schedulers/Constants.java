package kafka.restore.schedulers;

public class Constants {
    // Base of the HTTP retry delays: 10x before the second attempt, 100x before the third.
    public static final long INITIAL_BACKOFF_MS = 10L;
}
