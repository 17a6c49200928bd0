/*
 * Holds one object's primary-key snapshot, which BusinessDataReader sets on load and
 * BusinessDataWriter sets on save, to tell stored objects from new ones.
 */
package kd.bos.dataentity.entity;

/**
 * 数据状态。主键快照为对象读取或保存时的主键；为 null 表示对象尚未入库，保存时新增
 */
public class DataEntityState {
    private Object pkSnapshotSet;

    public Object getPkSnapshotSet() {
        return pkSnapshotSet;
    }

    public void setPkSnapshotSet(Object pkSnapshotSet) {
        this.pkSnapshotSet = pkSnapshotSet;
    }
}
