/*
 * Mutable holder whose public argvalue a callee may overwrite to pass a value back to its caller.
 */
package kd.bos.dataentity;

/**
 * 引用参数：被调方法通过 argvalue 回传值
 */
public class RefObject<T> {
    public T argvalue;

    public RefObject(T value) {
        this.argvalue = value;
    }
}
