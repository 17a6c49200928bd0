/*
 * Wraps a route key that DB calls receive; meta is the fallback route for entities that define no
 * DBRouteKey.
 */
package kd.bos.db;

/**
 * 数据库路由；本模块所有路由都连系统属性 db.url 指向的同一个库
 */
public class DBRoute {
    public static final DBRoute meta = new DBRoute("sys.meta");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }
}
