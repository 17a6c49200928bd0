/*
 * Immutable pair of code and message template; KDException passes both to ResManager to build the
 * final text.
 */
package kd.bos.exception;

/**
 * 错误码：编码与消息模板，模板中的 {0}、{1}... 由参数填充
 */
public class ErrorCode {
    private final String code;
    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
