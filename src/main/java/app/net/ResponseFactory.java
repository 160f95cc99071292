package app.net;

/**
 * ResultHandler implements this by returning its target and ignoring the call.
 */
public interface ResponseFactory {

    /** Creates a listener for the given call. */
    RewardListener create(Call call);
}
