package kd.bos;

import java.util.UUID;

import org.junit.Before;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Opens a request with a new account for each test, so that no cache entry of another test or
 * run is seen, and runs SQL against the services' database.
 */
public abstract class ServiceTestBase {

    @Before
    public void openRequest() {
        RequestContext ctx = RequestContext.getOrCreate();
        ctx.setAccountId("acct" + UUID.randomUUID().toString().replace("-", ""));
        ctx.setCurrUserId(7L);
    }

    protected static void sql(String sql, Object... params) {
        DB.execute(DBRoute.meta, sql, params);
    }
}
