/*
 * A stateless singleton query option; the private constructor leaves get() returning the one
 * shared INSTANCE.
 */
package kd.bos.orm.query;

/**
 * 查询选项：含分录条件时结果行去重
 */
public class WithEntityEntryDistinctable {
    private static final WithEntityEntryDistinctable INSTANCE = new WithEntityEntryDistinctable();

    private WithEntityEntryDistinctable() {
    }

    public static WithEntityEntryDistinctable get() {
        return INSTANCE;
    }
}
