package app.net;

/**
 * Listens to the events of one call (the counterpart of okhttp3's EventListener; a
 * ResponseFactory makes one per call). This app calls no event methods, so it declares none.
 */
public abstract class RewardListener {
}
