package ads;

/** Told by AdManager when a shown full-screen ad is dismissed; override either method. */
public interface AdCallback {
    default void onDone() {
    }

    default void onComplete() {
    }
}
