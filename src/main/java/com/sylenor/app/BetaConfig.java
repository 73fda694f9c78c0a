package com.sylenor.app;

final class BetaConfig {
    /**
     * Sent unchanged as the X-SyleNor-Beta-Key header on every contribution request.
     */
    static final String API_KEY = "YOUR_BETA_API_KEY";

    private BetaConfig() {
    }
}
