/*
 * Loads main entity types by name from JSON on the classpath the first time they are asked for,
 * and keeps them for the life of the JVM. Later lookups of the same name return the same instance.
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.common.io.ByteStreams;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * 实体元数据缓存：首次取用时读取类路径下的 metadata/&lt;name&gt;.json
 */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String name) {
        // computeIfAbsent runs load at most once per name; if load throws, nothing is cached and
        // the next call tries again.
        return TYPES.computeIfAbsent(name, EntityMetadataCache::load);
    }

    private static MainEntityType load(String name) {
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + name + ".json")) {
            if (in == null) {
                // A missing resource raises KDException instead of returning null.
                throw new KDException(BosErrorCode.bOS, "entity metadata not found: " + name);
            }
            // The top-level type in the file must be a main entity type, or the cast fails.
            return (MainEntityType) EntityItemTypes.fromJsonString(new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.bOS, e.getMessage());
        }
    }
}
