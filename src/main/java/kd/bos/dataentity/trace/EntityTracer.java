package kd.bos.dataentity.trace;

/**
 * Stand-in for the platform's tracing service (not the real one): spans record nothing.
 */
public class EntityTracer {

    private EntityTracer() {
    }

    public static EntityTraceSpan create(String type, String method, EntityTraceHint hint) {
        return new EntityTraceSpan();
    }
}
