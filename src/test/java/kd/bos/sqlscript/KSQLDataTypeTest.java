/*
 * Checks both static conversions in KSQLDataType between its type codes and java.sql.Types
 * constants: each listed pair must round-trip, and unmapped codes must give KSQLDataType.EMPTY.
 */
package kd.bos.sqlscript;

import static org.junit.Assert.assertEquals;

import java.sql.Types;

import org.junit.Test;

public class KSQLDataTypeTest {

    @Test
    public void eachTypeMapsToItsSqlTypeAndBack() {
        // Each row is {KSQL code, JDBC code}; DATETIME pairs with Types.DATE, so TIMESTAMP cannot
        // sit in this table.
        int[][] pairs = {{KSQLDataType.CHAR, Types.CHAR}, {KSQLDataType.VARCHAR, Types.VARCHAR},
            {KSQLDataType.NCHAR, Types.NCHAR}, {KSQLDataType.NVARCHAR, Types.NVARCHAR},
            {KSQLDataType.BLOB, Types.BLOB}, {KSQLDataType.CLOB, Types.CLOB}, {KSQLDataType.NCLOB, Types.NCLOB},
            {KSQLDataType.INT, Types.INTEGER}, {KSQLDataType.SMALLINT, Types.SMALLINT},
            {KSQLDataType.BIGINT, Types.BIGINT}, {KSQLDataType.DATETIME, Types.DATE},
            {KSQLDataType.DECIMAL, Types.DECIMAL}, {KSQLDataType.XMLTYPE, Types.SQLXML}};
        for (int[] pair : pairs) {
            assertEquals(pair[1], KSQLDataType.getJavaSQLType(pair[0]));
            assertEquals(pair[0], KSQLDataType.javaSqlType2KSQLDataType(pair[1]));
        }
        // TIMESTAMP and NUMERIC are expected to map one way only, folding into DATETIME and
        // DECIMAL.
        assertEquals(KSQLDataType.DATETIME, KSQLDataType.javaSqlType2KSQLDataType(Types.TIMESTAMP));
        assertEquals(KSQLDataType.DECIMAL, KSQLDataType.javaSqlType2KSQLDataType(Types.NUMERIC));
        // An unmapped code in either direction is expected to yield the same EMPTY value.
        assertEquals(KSQLDataType.EMPTY, KSQLDataType.getJavaSQLType(99));
        assertEquals(KSQLDataType.EMPTY, KSQLDataType.javaSqlType2KSQLDataType(Types.BOOLEAN));
    }
}
