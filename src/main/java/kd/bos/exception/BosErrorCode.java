/*
 * Shared error codes: bOS and nullError use their first argument as the whole message, while sQL
 * puts "SQL error:" before it.
 */
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode bOS = new ErrorCode("bos.bOS", "{0}");
    public static final ErrorCode sQL = new ErrorCode("bos.sQL", "SQL error: {0}");
    public static final ErrorCode nullError = new ErrorCode("bos.nullError", "{0}");

    private BosErrorCode() {
    }
}
