/*
 * Exports table rows as a batched preset-data script. genInsertSQLScript checks the route and the
 * table's primary keys, merges the key columns with the requested field list and passes the result
 * to genInsertScript. genInsertScript selects the rows and builds a JSON-style array text. Each
 * array element carries the table name, a column header with type tags, the key column positions
 * and one batch of row values, which getParamValue converts according to each column's type. XML,
 * binary and long text values stop the export with a business exception, and the finished text is
 * returned in a map under the key "sql".
 */
package kd.bos.sqlscript;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 数据批量预制脚本（导出）
 */
public class BatchPreInsDataScriptBuilder {
    private static final Log log = LogFactory.getLog(BatchPreInsDataScriptBuilder.class);

    /**
     * Zero used for comparisons in the decimal branches. BigDecimal.equals also compares scale, so
     * only a zero read back with scale 2 matches it.
     */
    private BigDecimal ZERO = new BigDecimal("0.00");

    private static final String WHERE = " WHERE ";

    /**
     * Rows per batch, used when batchSize is zero or negative.
     */
    private static final int BATCH_SIZE = 2000;

    /**
     * Rows per emitted block. It stays 0 with the no-arg constructor, and genInsertScript then
     * uses BATCH_SIZE instead.
     */
    private int batchSize;

    public BatchPreInsDataScriptBuilder() {
    }

    /**
     * A zero argument selects BATCH_SIZE. A negative value is kept here, but it is also replaced
     * by BATCH_SIZE when batches are cut.
     */
    public BatchPreInsDataScriptBuilder(int batchSize){
        this.batchSize = batchSize;
        if (batchSize == 0){
            this.batchSize = BATCH_SIZE;
        }
    }

    /**
     * 生成批量新增的脚本
     *
     * @param dbRoute      数据库路由
     * @param strTableName 表名
     * @param strFields    字段信息，多字段用逗号分隔
     * @param strWhere     条件
     * @param strOders     排序字段定义，可空
     * @param strDesc      脚本描述（未启用）
     * @return 脚本内容（key 为 sql），无字段时返回 null
     */
    public final Map<String, Object> genInsertSQLScript(DBRoute dbRoute,
                                                        String strTableName,
                                                        String strFields,
                                                        String strWhere,
                                                        String strOders,
                                                        String strDesc) {
        // A route and its route key are both required before any metadata lookup.
        if (dbRoute == null || StringUtils.isBlank(dbRoute.getRouteKey())) {
            throw new KDException(BosErrorCode.bOS, new Object[]{ResManager.loadKDString("DBRoute 不能为空！", "PreInsDataScriptBuilder_1", "bos-business-dao", new Object[0])});
        }

        // 保留字段定义顺序
        Map<String, String> fieldMap = new LinkedHashMap<>(16);

        // The primary keys come from the database metadata, and the script cannot be built without
        // at least one.
        List<String> pkColNames = DB.getPrimaryKeys(dbRoute, strTableName);
        if (pkColNames.isEmpty()) {
            log.info("Table " + strTableName + ": primary key not defined.");
            throw new KDException(
                    BosErrorCode.bOS,
                    new Object[]{ResManager.loadKDString("表未定义主键，不能生成脚本！", "PreInsDataScriptBuilder_2", "bos-business-dao", new Object[0])});
        }

        // Key names are upper-cased and placed first in fieldMap, so key columns are always
        // selected even when strFields omits them.
        HashSet<String> mapPKCols = new HashSet<>(16);
        for (String pk : pkColNames) {
            String upperPK = pk.toUpperCase();
            mapPKCols.add(upperPK);
            fieldMap.put(upperPK, upperPK);
        }

        // Spaces around commas are removed and runs of spaces collapsed before the split. For
        // example, PK FID with " fid ,  fname " gives the fields fid and fname, fieldMap keys FID,
        // fid and fname, and consFields "FID,fid,fname". genInsertScript later folds FID and fid
        // into one column.
        String[] fields = strFields.trim().replaceAll(" *, *", ",").replaceAll(" +", " ").split(",");
        for (String field : fields) {
            String[] aliasFields = new String[2];
            // A field written as "expr as alias" or "expr alias" is keyed by the text after the
            // last " as " or the last space, while the map value keeps the full field text. A
            // repeated key keeps its first position but takes the later text.
            int indAlias = StringUtils.lastIndexOfIgnoreCase(field, " as ");
            if (indAlias > 0) {
                // 由Alias定义字段
                aliasFields[0] = field.substring(0, indAlias);
                aliasFields[1] = field.substring(indAlias + 3, field.length());
            } else {
                int indSpace = field.lastIndexOf(' ');
                if (indSpace > 0) {
                    // 由Alias定义字段
                    aliasFields[0] = field.substring(0, indSpace);
                    aliasFields[1] = field.substring(indSpace, field.length());
                }
            }
            if (StringUtils.isNotBlank(aliasFields[1])) {
                // 由Alias定义字段
                fieldMap.put(aliasFields[1], field);
            } else {
                fieldMap.put(field, field);
            }
        }

        StringBuffer sqlFields = new StringBuffer();
        for (String field : fieldMap.values()) {
            sqlFields.append(field).append(',');
        }
        if (sqlFields.length() == 0) {
            return null;
        }

        // Drops the trailing comma left by the join loop.
        String consFields = sqlFields.substring(0, sqlFields.length() - 1);
        return genInsertScript(dbRoute, strTableName, mapPKCols, consFields, strWhere, strOders, strDesc);
    }

    /**
     * Builds a parameterized delete with one "key = ?" term per dictPK key, joined by "and"; the
     * Object[] values are not read. For example, keys FID and FSEQ give "DELETE FROM T WHERE FID =
     * ?  and FSEQ = ? ;".
     */
    private static String getDeleteSql(String strTableName, Map<String, Object[]> dictPK) {
        StringBuilder deleteSb = new StringBuilder("DELETE FROM ");
        deleteSb.append(strTableName);
        deleteSb.append(WHERE);
        int i = 0;
        for (Map.Entry<String, Object[]> entry : dictPK.entrySet()) {
            if (i > 0) {
                deleteSb.append(" and ");
            }
            deleteSb.append(entry.getKey()).append(" = ? ");
            i++;
        }
        deleteSb.append(';');
        return deleteSb.toString();
    }

    /**
     * Blank where or order parts are left out, but their separating spaces stay. For example, T_A,
     * "FID,FNAME", "FID>0" and no order give "SELECT FID,FNAME FROM T_A  WHERE FID>0 ".
     */
    private static String getDataSql(String strTableName, String strFieldList, String strWhere, String strOder) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ").append(strFieldList).append(" FROM ");
        sb.append(strTableName).append(' ');
        sb.append(StringUtils.isNotBlank(strWhere) ? WHERE + strWhere : "").append(' ');
        sb.append(StringUtils.isNotBlank(strOder) ? "ORDER BY " + strOder : "");
        return sb.toString();
    }

    /**
     * Runs the select and, inside the DB.query handler, turns the whole result set into the script
     * text. All rows are held in memory before batching.
     */
    private Map<String, Object> genInsertScript(final DBRoute dbRoute, final String strTableName, final HashSet<String> mapPKCols, String colFields, String strWhere, String strOders, String strDesc) {
        // Upper-casing into a HashSet merges names that differ only in case, such as FID and fid.
        // The select list then follows the set's iteration order, not the order of colFields.
        String[] cols = colFields.split(",");
        HashSet<String> setCols = new HashSet<>();
        for (String colStr : cols) {
            setCols.add(colStr.toUpperCase());
        }
        String consFields = String.join(", ", setCols.toArray(new String[setCols.size()]));
        String strSQL = getDataSql(strTableName, consFields, strWhere, strOders);
        return DB.query(dbRoute, strSQL, new SqlParameter[0], new ResultSetHandler<Map<String, Object>>() {
            public Map<String, Object> handle(ResultSet rs) throws KDException {
                try {
                    StringBuilder sb = new StringBuilder("[").append(System.getProperty("line.separator"));
                    List<Column> columns = new ArrayList<>();
                    // Fills columns from the result-set metadata with each column's name, its KSQL
                    // type code and its 1-based JDBC index.
                    getInsertFieldSQL(strTableName, rs, columns, mapPKCols);
                    StringBuilder headCol = new StringBuilder();
                    List<Integer> primaryKey = new ArrayList<>(10);
                    int pkIdx = 0;
                    // pk records the 0-based positions of key columns in the column list. For
                    // example, columns FNAME, FID, FSEQ with keys FID and FSEQ give pk [1,2].
                    for (Column col : columns) {
                        if (mapPKCols.contains(col.getName().toUpperCase())) {
                            primaryKey.add(pkIdx);
                        }
                        pkIdx++;
                        int type = col.getType();
                        String name = col.getName();
                        // Header entries are tagged ":date" for DATETIME and ":decimal" for
                        // DECIMAL columns; all others are the bare name, e.g.
                        // "FID,FDATE:date,FAMOUNT:decimal".
                        switch (type){
                            case KSQLDataType.DATETIME:
                                headCol.append(name).append(":date,");
                                break;
                            case KSQLDataType.DECIMAL:
                                headCol.append(name).append(":decimal,");
                                break;
                            default:
                                headCol.append(name).append(",");
                        }
                    }
                    String headColStr = headCol.toString();
                    // Removes the trailing comma. The same header text is reused in every batch.
                    headColStr = headColStr.substring(0, headCol.length() - 1);
                    // 数据内容
                    List<List<Object>> params = new ArrayList<>(10);
                    int index = 0;
                    // Every row is read into params before any batch text is written.
                    while (rs.next()) {
                        List<Object> rowParameter = new ArrayList<>(columns.size());
                        for (Column col : columns) {
                            String xmlValue = "";
                            // The RefObject acts as an out-parameter. getParamValue puts XML, long
                            // text and binary content there instead of returning it, and any
                            // non-blank content stops the whole export.
                            final RefObject<String> xmlRef = new RefObject<>(xmlValue);
                            rowParameter.add(getParamValue(dbRoute, strTableName, col, rs, xmlRef));
                            xmlValue = xmlRef.argvalue;
                            if (StringUtils.isNotBlank(xmlValue)){
                                throw new KDBizException(ResManager.loadKDString("批量预置脚本不支持大文本字段。", "BatchPreInsDataScriptBuilder_0", "bos-business-dao", new Object[0]));
                            }
                        }
                        params.add(rowParameter);
                    }
                    // 未设置有效批量大小时按默认值分批
                    int step = batchSize > 0 ? batchSize : BATCH_SIZE;
                    int n = 0;
                    // Cuts params into slices of step rows, each written as one object. For
                    // example, 4500 rows with step 2000 give slices [0,2000), [2000,4000) and
                    // [4000,4500). With no rows, no object is written and the text holds only the
                    // two brackets.
                    while (n < params.size()){
                        int startIndex = n;
                        int endIndex = n + step;
                        if (endIndex > params.size()){
                            endIndex = params.size();
                        }
                        List<List<Object>> subParamList = params.subList(startIndex, endIndex);
                        // The first object follows "[" directly; each later one is preceded by a
                        // comma and a line break.
                        if (index == 0) {
                            sb.append("\t").append("{").append(System.getProperty("line.separator"));
                        } else {
                            sb.append(",").append(System.getProperty("line.separator"))
                                    .append("\t").append("{")
                                    .append(System.getProperty("line.separator"));
                        }
                        // table and columns are written as quoted strings and pk as a raw JSON
                        // array. params is written last, without a trailing comma.
                        appendValue(sb, "table", strTableName, true, true);
                        appendValue(sb, "columns", headColStr, true, true);
                        appendValue(sb, "pk", JSON.toJSONString(primaryKey), false, true);

                        StringBuilder paramsSb = new StringBuilder("[").append(System.getProperty("line.separator"));
                        // Each row becomes one fastjson array on its own line.
                        subParamList.forEach(rowParameter -> {
                            paramsSb.append("\t\t\t")
                                    .append(JSON.toJSONString(rowParameter)).append(",").append(System.getProperty("line.separator"));
                        });
                        String paramStr = paramsSb.toString();
                        // A slice is never empty because n < params.size(), so there is always a
                        // comma to cut after the last row.
                        paramStr = paramStr.substring(0, paramStr.lastIndexOf(","));
                        paramStr += System.getProperty("line.separator") + "\t\t]";
                        appendValue(sb, "params", paramStr, false, false);
                        sb.append(System.getProperty("line.separator"))
                                .append("\t").append("}");
                        index++;
                        n += step;
                    }
                    sb.append(System.getProperty("line.separator")).append("]");
                    Map<String, Object> resultMap = new HashMap<>();
                    resultMap.put("sql", sb.toString());
                    return resultMap;
                } catch (SQLException e) {
                    // SQL failures while reading metadata or rows are rethrown as KDException with
                    // the SQL error code and the driver message.
                    throw new KDException(e, BosErrorCode.sQL, new Object[]{String.format("Error:%s", e.getMessage())});
                }
            }

            /**
             * 构建Insert语句与columns
             *
             * @return Insert语句
             */
            private String getInsertFieldSQL(String strTableName, ResultSet rs, List<Column> columns, HashSet<String> mapPKCols) throws SQLException {
                ResultSetMetaData resultSetMetaData = rs.getMetaData();
                int fieldCount = resultSetMetaData.getColumnCount();
                StringBuilder sb = new StringBuilder();
                sb.append("INSERT INTO ").append(strTableName).append("(");
                StringBuilder fieldSb = new StringBuilder(" ");
                StringBuilder valuesSb = new StringBuilder(" ");
                PreInsLongTextData preInsLongTextData = new PreInsLongTextData();
                for (int i = 1; i <= fieldCount; i++) {
                    String fieldName = resultSetMetaData.getColumnName(i);
                    int colType = resultSetMetaData.getColumnType(i);
                    Column col = new Column();
                    col.setName(fieldName);
                    String colTypeName = resultSetMetaData.getColumnTypeName(i);
                    // NUMERIC columns with type name "NUMBER" and scale 0 are typed by precision:
                    // 11 to 19 digits become BIGINT and up to 10 become INT. For example,
                    // precision 18 maps to BIGINT.
                    if (colType == Types.NUMERIC && "NUMBER".equals(colTypeName) && resultSetMetaData.getScale(i) == 0){
                        int precision = resultSetMetaData.getPrecision(i);
                        if (precision > 10 && precision <= 19){
                            col.setType(KSQLDataType.BIGINT);
                        } else if (precision <= 10){
                            col.setType(KSQLDataType.INT);
                        }
                    }else if (colType == Types.VARCHAR && "text".equals(resultSetMetaData.getColumnTypeName(i))){
                        // text 类型按大文本处理
                        col.setType(KSQLDataType.NCLOB);
                    }else {
                        col.setType(KSQLDataType.javaSqlType2KSQLDataType(colType));
                    }
                    // Stores the 1-based JDBC index that getParamValue later reads the value by.
                    col.setIndex(i);
                    columns.add(col);
                    fieldSb.append(fieldName).append(',');
                    valuesSb.append("?,");
                }
                String fieldStr = fieldSb.toString();
                fieldStr = fieldStr.substring(0, fieldStr.length() - 1);
                String valuesStr = valuesSb.toString();
                valuesStr = valuesStr.substring(0, valuesStr.length() - 1);
                sb.append(fieldStr).append(")")
                        .append("VALUES(")
                        .append(valuesStr).append(") ");
                return sb.toString();
            }
        });
    }

    /**
     * Writes one "key":value member indented by two tabs. A null value is written as null,
     * withQuotes wraps the value's text in double quotes, any other value goes in raw, and
     * withSeperator adds a comma and a line break.
     */
    private void appendValue(StringBuilder sb, String key, Object value, boolean withQuotes, boolean withSeperator){
        sb.append("\t\t").append("\"").append(key).append("\"").append(":");
        if (value == null){
            sb.append("null");
        } else if (withQuotes){
            sb.append("\"").append(value).append("\"");
        } else {
            sb.append(value);
        }
        if (withSeperator){
            sb.append(",").append(System.getProperty("line.separator"));
        }
    }

    /*
     * 流转化成string字段字符串
     */
    private Object getParamValue(DBRoute dbRoute, String tableName,
                                 Column col, ResultSet rs,
                                 RefObject<String> xmlValue) throws SQLException {
        // A SQL NULL returns null before any type handling, so nothing is put in the
        // out-parameter.
        boolean isNull = rs.getObject(col.getIndex()) == null;
        if (isNull) {
            return null;
        }
        Object colValue = null;
        int colType = col.getType();
        DBType dbtype = DB.getDBType(dbRoute);

        // Decimals come back as strings. A zero equal to 0.00 at the same scale becomes "0.00";
        // any other value, such as 12.50, is taken from getString.
        if (colType == KSQLDataType.DECIMAL) {
            if (ZERO.equals(rs.getBigDecimal(col.getIndex()))) {
                colValue = "0.00";
            } else {
                colValue = rs.getString(col.getIndex());
            }
        } else if (colType == KSQLDataType.XMLTYPE) {
            SQLXML objValue = rs.getSQLXML(col.getIndex());
            String value = (objValue == null) ? "'<xml></xml>'" : objValue.toString();
            xmlValue.argvalue = value;
        } else if (colType == KSQLDataType.NCLOB ||
                colType == KSQLDataType.CLOB) {
            Object clob = null;
            // On DM the text is read with getString; on other databases getObject and toString are
            // used.
            if (dbtype == DBType.DM){
                clob = rs.getString(col.getIndex());
            } else {
                clob = rs.getObject(col.getIndex());
            }
            // Text of 1000 or more characters goes to the out-parameter; shorter text is returned.
            // For example, 999 characters stay in the row.
            if (clob != null && clob.toString().length() >= 1000) {
                xmlValue.argvalue = clob.toString();
            } else {
                colValue = (clob == null) ? "" : clob.toString();
            }
        } else if (colType == KSQLDataType.DATETIME) {
            Date objValue = rs.getTimestamp(col.getIndex());
            if (objValue != null){
                // Timestamps are formatted with the default locale and the pattern shown, which
                // has two spaces between the date and the time.
                SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss", Locale.getDefault());
                colValue = sFormat.format(objValue);
            }
        } else if (colType == KSQLDataType.BLOB){
            Blob blob = rs.getBlob(col.getIndex());
            byte[] bdata = blob.getBytes(1, (int) blob.length());
            String s = new String(bdata, StandardCharsets.UTF_8);
            xmlValue.argvalue = "<![CDATA[" + s + "]]>";
        } else {
            // All other types, including the integer codes, pass through as the driver's object.
            colValue = rs.getObject(col.getIndex());
        }

        return colValue;
    }

    /*
     * 流转化成string字段字符串
     */
    private String getSqlLiteral(DBRoute dbRoute, String tableName,
                                 Column col, ResultSet rs,
                                 RefObject<String> xmlValue) throws SQLException {
        // Renders one value as SQL literal text: NULL for SQL null, and string types in single
        // quotes with embedded quotes doubled. For example, O'Neil in an NVARCHAR column on SQL
        // Server becomes N'O''Neil'.
        boolean isNull = rs.getObject(col.getIndex()) == null;
        if (isNull) {
            return "NULL";
        }
        StringBuilder sb = new StringBuilder();
        int colType = col.getType();
        DBType dbtype = DB.getDBType(dbRoute);
        // SQLServer 下 unicode 字符串加 N 前缀
        if (DBType.SQLServer == dbtype) {
            if (colType == KSQLDataType.NVARCHAR || colType == KSQLDataType.NCLOB || colType == KSQLDataType.NCHAR) {
                sb.append('N');
            }
        } else {
            // On databases other than SQL Server, datetimes are wrapped in the JDBC escape
            // {ts'...'}.
            if (colType == KSQLDataType.DATETIME) {
                sb.append("{ts'");
            }
        }

        boolean withMark = colType == KSQLDataType.NVARCHAR ||
                colType == KSQLDataType.NCLOB ||
                colType == KSQLDataType.NCHAR ||
                colType == KSQLDataType.VARCHAR ||
                colType == KSQLDataType.CHAR ||
                colType == KSQLDataType.CLOB;

        if (withMark) {
            sb.append("'");
        }

        if (colType == KSQLDataType.DECIMAL &&
                ZERO.equals(rs.getBigDecimal(col.getIndex()))) {
            sb.append("0.00");
        } else if (colType == KSQLDataType.XMLTYPE) {
            SQLXML objValue = rs.getSQLXML(col.getIndex());
            String value = (objValue == null) ? "'<xml></xml>'" : objValue.toString();
            xmlValue.argvalue = value;
        } else if (colType == KSQLDataType.NCLOB || colType == KSQLDataType.CLOB) {
            Object clob = null;
            if (dbtype == DBType.DM){
                clob = rs.getString(col.getIndex());
            } else {
                clob = rs.getObject(col.getIndex());
            }
            // Long text goes to the out-parameter, and only a space is written inside the literal.
            if (clob != null && clob.toString().length() >= 1000) {
                xmlValue.argvalue = clob.toString();
                sb.append(' ');
            } else {
                String value = (clob == null) ? "" : clob.toString();
                value = value.replace("'", "''");
                // Empty text is written as a single space, so an empty string becomes ' ' rather
                // than ''.
                if (value.length() == 0){
                    value = " ";
                }
                sb.append(value);
            }
        } else if (colType == KSQLDataType.DATETIME) {
            String value;
            // This branch reads the value with getDate, while getParamValue uses getTimestamp.
            Date objValue = rs.getDate(col.getIndex());
            if (objValue != null) {
                SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss", Locale.getDefault());
                value = sFormat.format(objValue);
            } else {
                value = "";
            }

            value = value.replace("'", "''");
            if (value.length() == 0){
                value = " ";
            }
            sb.append(value);

        } else if (colType == KSQLDataType.BLOB){
            Blob blob = rs.getBlob(col.getIndex());
            byte[] bdata = blob.getBytes(1, (int) blob.length());
            String s = new String(bdata, StandardCharsets.UTF_8);
            xmlValue.argvalue = "<![CDATA[" + s + "]]>";
            sb.append("NULL");
        } else {
            Object objValue = rs.getObject(col.getIndex());
            String value = (objValue == null) ? "" : objValue.toString();
            value = value.replace("'", "''");
            if (value.length() == 0){
                value = " ";
            }
            sb.append(value);
        }

        if (withMark) {
            sb.append("'");
        } else if (colType == KSQLDataType.DATETIME) {
            sb.append("'}");
        }

        return sb.toString();
    }

    public int getBatchSize() {
        return batchSize;
    }

    /**
     * Any value is accepted here; zero or negative falls back to BATCH_SIZE when batches are cut.
     */
    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }
}
