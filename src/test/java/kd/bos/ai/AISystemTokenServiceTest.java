/*
 * Tests AISystemTokenService against a local HTTP server. Each test first rewrites the public
 * parameter table to set the server, app id, private key and timeout. The tests check that a token
 * is reused until a renewal is forced. They also check that an empty key or an unreachable server
 * yields a message instead of a token.
 */
package kd.bos.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.ServiceTestBase;

public class AISystemTokenServiceTest extends ServiceTestBase {

    /** The app that services.sh registers with the auth stand-in on port 18080. */
    private static void setParameters(String server, String appId, String privateKey) {
        // The table is emptied first, so only these four parameters exist for the service to read.
        sql("delete from t_bas_publicparameter");
        sql("insert into t_bas_publicparameter values ('aiserver', ?), ('aiappid', ?), ('aiprivatekey', ?), ('aitimeout', '3000')",
            server, appId, privateKey);
    }

    @Test
    public void tokenIsCachedUntilRegenerated() {
        setParameters("http://localhost:18080", "bosdao-app", "bosdao-private-key");
        String token = AISystemTokenService.getToken(false);
        assertEquals(36, token.length());
        // A second call without renewal must return the same token, and after getToken(true) the
        // renewed token is what later plain calls return.
        assertEquals(token, AISystemTokenService.getToken(false));
        String renewed = AISystemTokenService.getToken(true);
        assertNotEquals(token, renewed);
        assertEquals(renewed, AISystemTokenService.getToken(false));
        assertEquals("bosdao-app", AISystemTokenService.getPublicParameter(AISystemTokenService.AI_APPID));
    }

    @Test
    public void missingParametersGiveTheirMessage() {
        setParameters("http://localhost:18080", "bosdao-app", "");
        assertEquals("ai 平台对应参数未配置", AISystemTokenService.getToken(false));
    }

    @Test
    public void unreachableServerGivesItsMessage() {
        setParameters("http://localhost:1", "bosdao-app", "bosdao-private-key");
        String message = AISystemTokenService.getToken(false);
        assertTrue(message.startsWith("访问ai平台无法访问"));
        // The failure message must not echo the configured private key.
        assertFalse(message.contains("bosdao-private-key"));
    }

}
