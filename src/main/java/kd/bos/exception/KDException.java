/*
 * Unchecked platform exception whose message is built once, at construction, by ResManager from
 * the error code's template and the arguments, with the code as resource key and bos as project.
 */
package kd.bos.exception;

import kd.bos.dataentity.resource.ResManager;

/**
 * 平台异常，消息为错误码的模板以参数填充
 */
public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
    }

    static String format(ErrorCode errorCode, Object... args) {
        return ResManager.loadKDString(errorCode.getMessage(), errorCode.getCode(), "bos", args);
    }
}
