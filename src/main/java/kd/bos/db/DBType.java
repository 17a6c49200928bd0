/*
 * Enumerates three database kinds that the data layer can name.
 */
package kd.bos.db;

public enum DBType {
    PostgreSQL, SQLServer, DM
}
