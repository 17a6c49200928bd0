/*
 * Defines the integer type codes the script builder assigns to result-set columns and maps them to
 * and from java.sql.Types. The mapping is not one-to-one, because several JDBC types collapse onto
 * one code, so a round trip can change the type. Any value without a case maps to EMPTY.
 */
package kd.bos.sqlscript;

import java.sql.Types;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class KSQLDataType {
    public final static int CHAR        = 0;
    public final static int VARCHAR     = 1;
    public final static int NCHAR       = 2;
    public final static int NVARCHAR    = 3;
    public final static int BLOB        = 6;
    public final static int CLOB        = 7;
    public final static int NCLOB       = 8;
    public final static int INT         = 9;
    public final static int SMALLINT    = 10;
    public final static int BIGINT      = 11;
    public final static int DATETIME    = 12;
    public final static int DECIMAL     = 14;
    public final static int XMLTYPE     = 15;

    /**
     * Fallback for unmapped values in both directions. It has the same number as
     * java.sql.Types.OTHER, so getJavaSQLType(EMPTY) yields Types.OTHER.
     */
    public final static int EMPTY       = 1111;

    public static int getJavaSQLType(int type){
        switch (type) {
            case NCHAR:
                return Types.NCHAR;
            case NVARCHAR:
                return Types.NVARCHAR;
            case NCLOB:
                return Types.NCLOB;
            case DECIMAL:
                return Types.DECIMAL;
            // DATETIME maps back to Types.DATE, although TIMESTAMP and DATE both map to DATETIME.
            // For example, Types.TIMESTAMP → DATETIME → Types.DATE.
            case DATETIME:
                return Types.DATE;
            case VARCHAR:
                return Types.VARCHAR;
            case CHAR:
                return Types.CHAR;
            case XMLTYPE:
                return Types.SQLXML;
            case BLOB:
                return Types.BLOB;
            case CLOB:
                return Types.CLOB;
            case SMALLINT:
                return Types.SMALLINT;
            case INT:
                return Types.INTEGER;
            case BIGINT:
                return Types.BIGINT;
            default:
                return EMPTY;
        }
    }

    public static int javaSqlType2KSQLDataType(int sqlType){
        switch (sqlType) {
            case Types.NCHAR:
                return NCHAR;
            case Types.NVARCHAR:
                return NVARCHAR;
            case Types.NCLOB:
            // Long character and national long character types are all treated as NCLOB. For
            // example, Types.LONGVARCHAR → NCLOB → Types.NCLOB.
            case Types.LONGVARCHAR:
            case Types.LONGNVARCHAR:
                return NCLOB;
            case Types.CLOB:
                return CLOB;
            case Types.DECIMAL:
            // NUMERIC and DECIMAL share DECIMAL. The script builder sets INT or BIGINT for
            // zero-scale NUMBER columns itself, without calling this mapping.
            case Types.NUMERIC:
                return DECIMAL;
            case Types.TIMESTAMP:
            case Types.DATE:
                return DATETIME;
            case Types.CHAR:
                return CHAR;
            case Types.VARCHAR:
                return VARCHAR;
            case Types.SQLXML:
                return XMLTYPE;
            case Types.BLOB:
                return BLOB;
            case Types.SMALLINT:
                return SMALLINT;
            case Types.INTEGER:
                return INT;
            case Types.BIGINT:
                return BIGINT;
            default:
                return EMPTY;
        }
    }
}
