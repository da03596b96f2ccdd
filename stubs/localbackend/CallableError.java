/*
 * Part of the local backend, which replaces the app's servers here: the error a callable function
 * answers (as an HttpsError does on the real servers), with the name of its canonical code
 * (PERMISSION_DENIED, NOT_FOUND …), a message and optional details. The functions stand-in turns
 * it into a FirebaseFunctionsException.
 */
package localbackend;

public class CallableError extends RuntimeException {

    private final String code;
    private final Object details;

    public CallableError(String code, String message) {
        this(code, message, null);
    }

    public CallableError(String code, String message, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }

    public String getCode() {
        return code;
    }

    public Object getDetails() {
        return details;
    }
}
