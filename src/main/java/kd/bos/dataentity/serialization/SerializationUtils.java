/*
 * Thin static wrappers over fastjson that turn objects into JSON text and back, either into one
 * instance of a class or into a list of them.
 */
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;

/**
 * JSON 序列化（fastjson）
 */
public class SerializationUtils {

    private SerializationUtils() {
    }

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static <T> T fromJsonString(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> clazz) {
        return JSON.parseArray(json, clazz);
    }
}
