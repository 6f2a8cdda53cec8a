package csdk.glucentralservices.network;

/**
 * Encapsulates the response of an HTTP request.
 */
public class NetworkResponse {

    /**
     * sendRequest uses -1 for any IOException; otherwise the HTTP status code.
     */
    public final int code;

    /**
     * For codes of 400 and above this holds the error body.
     */
    public final String body;

    public final Exception exception;

    /**
     *
     * @param code negative values for {@code exception != null}, otherwise the HTTP response code
     * @param body the response body, only set when {@code exception == null}
     * @param exception only set when the request failed with an exception
     */
    public NetworkResponse(int code, String body, Exception exception) {
        this.code = code;
        this.body = body;
        this.exception = exception;
    }
}
