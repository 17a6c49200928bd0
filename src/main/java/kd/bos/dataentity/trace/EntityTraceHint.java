package kd.bos.dataentity.trace;

/**
 * Stand-in for the platform's tracing service (not the real one): a hint that is handed on and
 * changes nothing.
 */
public class EntityTraceHint {
    private static final EntityTraceHint DIS_LINK_APM = new EntityTraceHint();

    private EntityTraceHint() {
    }

    public static EntityTraceHint getHintDisLinkAPM() {
        return DIS_LINK_APM;
    }
}
