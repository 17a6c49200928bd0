/*
 * Returns the text as given, replacing each {i} with args[i]; "{0} of {1}" with 3 and 5 gives "3
 * of 5".
 */
package kd.bos.dataentity.resource;

/**
 * 多语言资源：平台语言为 zh_CN，即给定的文本；有参数时以参数填充 {0}、{1}...
 */
public class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        String msg = text;
        for (int i = 0; args != null && i < args.length; i++) {
            msg = msg.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return msg;
    }
}
