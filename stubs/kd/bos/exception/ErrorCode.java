// Stand-in for the host platform's ErrorCode: an error's message.
package kd.bos.exception;

public class ErrorCode {

    private final String message;

    /**
     * This stub drops the code, which the platform's ErrorCode keeps for getCode.
     */
    public ErrorCode(String code, String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
