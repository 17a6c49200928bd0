package kd.bos.dataentity.trace;

/**
 * Stand-in for the platform's tracing service (not the real one): tags are dropped.
 */
public class EntityTraceSpan implements AutoCloseable {

    EntityTraceSpan() {
    }

    public void addLocaleTag(String key, Object value) {
    }

    @Override
    public void close() {
    }
}
