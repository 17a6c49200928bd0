/*
 * Static entry points for base-data import and export. Each creates a fresh BaseDataSetReader and
 * delegates to it, moving the DB route from the first argument to the position the reader expects.
 */
package kd.bos.baserecordset.exportandimport;

import java.util.List;

import kd.bos.db.DBRoute;
import kd.sdk.annotation.SdkPublic;

/**
 * 基础资料导入导出的接口实现dao
 * 
 */
@SdkPublic
public class BaseDataSetDao {
    
    public static List<Object> getAllItems(DBRoute dbRoute, String table, List<String> lstTableFields) {
        BaseDataSetReader reader = new BaseDataSetReader();
        return reader.getAllItems(table, lstTableFields, dbRoute);
    }


    public static List<Object> getItemsByIds(DBRoute dbRoute, String table, List<String> lstTableFields, List<String> ids, String primaryKey) {
        BaseDataSetReader reader = new BaseDataSetReader();
        return reader.getItemsByIds(table, lstTableFields, dbRoute, ids, primaryKey);
    }
    
    /**
     * The form id is passed to the reader as number, and a new reader per call keeps no state
     * between calls.
     */
    public static String getBizAppIdByFormId(String number) {
        BaseDataSetReader reader = new BaseDataSetReader();
        return reader.getBizAppId(number);
    }
    
}
