/*
 * Holds a developer id; its constructor is package-private, so ISVService creates it.
 */
package kd.bos.isv;

/**
 * 开发商信息
 */
public class ISVInfo {
    private final String id;

    ISVInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
