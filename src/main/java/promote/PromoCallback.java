package promote;

/**
 * Receives onFinished after the promo screen has unloaded its images.
 */
public interface PromoCallback {
    // Called when promotion is finished
    void onFinished();
}
