/*
 * Minimal entity type contract exposing only a name; DynamicObjectType implements it.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();
}
