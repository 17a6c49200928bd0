/*
 * Business-rule exception that carries ready text under the bOS code, whose template is just that
 * text.
 */
package kd.bos.exception;

/**
 * 业务异常，消息即给定文本
 */
public class KDBizException extends KDException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(BosErrorCode.bOS, message);
    }
}
