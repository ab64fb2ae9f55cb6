package unnamed;

/**
 * What RequestBuilder builds a GET from.
 */
public class RequestParams {
    private final String url;

    public RequestParams(String url) {
        // Stored as given, with no check of its form.
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Nothing in the app cancels a download once it runs.
     */
    public boolean isCancelled() {
        return false;
    }
}
