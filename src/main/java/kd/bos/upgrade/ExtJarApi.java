package kd.bos.upgrade;

import com.google.common.hash.Hashing;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 扩展 jar 包，存于元数据库的 t_meta_ext_jar
 */
public class ExtJarApi {
    private static final Log log = LogFactory.getLog(ExtJarApi.class);

    private ExtJarApi() {
    }

    /**
     * 保存 jar 包，替换同编码的 jar；fhash 为内容的 SHA-256
     */
    public static void save(String number, String desc, byte[] data, String appId, String isvId) {
        String hash = Hashing.sha256().hashBytes(data).toString();
        DB.execute(DBRoute.meta, "delete from t_meta_ext_jar where fnumber = ?", new Object[] {number});
        DB.execute(DBRoute.meta, "insert into t_meta_ext_jar (fnumber, fhash, fdata, fdesc, fappid, fisv) values (?, ?, ?, ?, ?, ?)",
            new Object[] {number, hash, data, desc, appId, isvId});
    }

    /**
     * Stand-in: reloading an account's hot-deployed jars happens in the application server, which
     * is not part of this module; this only logs the request.
     */
    public static void reset(String accountId) throws Exception {
        log.info("ExtJarApi.reset(" + accountId + "): hot redeploy is done by the application server");
    }
}
