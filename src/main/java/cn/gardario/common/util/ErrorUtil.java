/*
 * Immutable pair of a numeric error code and its text, both set once by the constructor and only
 * read afterwards.
 */
package cn.gardario.common.util;

/**
 * An error code with its message, as handed to the caller's onWakeUpError.
 */
public class ErrorUtil {

    private final int code;

    private final String message;

    public ErrorUtil(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
