/*
 * Builds a new ISVInfo on each call; the id is null when the isv system property is unset.
 */
package kd.bos.isv;

public class ISVService {

    private ISVService() {
    }

    /**
     * 本环境的开发商，标识取自系统属性 isv
     */
    public static ISVInfo getISVInfo() {
        return new ISVInfo(System.getProperty("isv"));
    }
}
