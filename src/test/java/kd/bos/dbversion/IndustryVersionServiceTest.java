/*
 * Tests IndustryVersionService against five product version rows and five caption rows inserted
 * before each test. A test reads through the service and then changes rows directly with SQL. It
 * checks that the old values are still served from the cache, then clears the matching cache key
 * and checks that the new values appear.
 */
package kd.bos.dbversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.ServiceTestBase;

public class IndustryVersionServiceTest extends ServiceTestBase {

    @Before
    public void versions() {
        // Both tables are emptied so the fixed ids inserted below never collide with rows left by
        // other tests.
        sql("delete from t_bas_industry_version");
        sql("delete from t_bas_versioncaption");
        version(1, "cosmic_bos", "bos", "5.0.1", "2024-01-01");
        version(2, "constellation_fi", "kd", "2.9.0", "2024-02-01");
        version(3, "constellation_hr", "kd", "2.10.0", "2024-03-01");
        version(4, "galaxy_mfg", "kd", "1.2.0", "2024-04-01");
        version(5, "galaxy_scm", "kd", "1.1.9", "2024-05-01");
        caption(2, "finance", "fi two nine");
        caption(3, "finance", "fi two ten");
        caption(3, "hr", "hr two ten");
        caption(4, "finance", "");
        caption(5, "finance", "scm one one nine");
    }

    /**
     * The product name is the number plus " name", which the hr lookup checks later; the date
     * becomes midnight of that day.
     */
    private static void version(long id, String number, String isv, String version, String time) {
        sql("insert into t_bas_industry_version (fid, fproductnumber, fproductname, fversion, fisv, fupgradetime) values (?, ?, ?, ?, ?, ?)",
            id, number, number + " name", version, isv, java.sql.Timestamp.valueOf(time + " 00:00:00"));
    }

    private static void caption(long id, String productName, String caption) {
        sql("insert into t_bas_versioncaption values (?, ?, ?)", id, productName, caption);
    }

    private static List<String> versions(List<IndustryVersionInfo> infos) {
        List<String> list = new ArrayList<>();
        infos.forEach(info -> list.add(info.getVersion()));
        return list;
    }

    @Test
    public void versionIsReadFromTheDatabaseAndThenFromTheCache() {
        assertEquals("[2.9.0]", versions(IndustryVersionService.getVersion("constellation_fi")).toString());
        assertEquals("2.10.0", IndustryVersionService.getVersion("constellation_hr", "kd").getVersion());
        // The isv must match too, so the same product under isv "other" gives null.
        assertNull(IndustryVersionService.getVersion("constellation_hr", "other"));

        // The direct update bypasses the service, so the two reads below must still return the
        // cached 2.9.0 and 2.10.0.
        sql("update t_bas_industry_version set fversion = '3.0.0' where fid in (2, 3)");
        assertEquals("[2.9.0]", versions(IndustryVersionService.getVersion("constellation_fi")).toString());
        assertEquals("2.10.0", IndustryVersionService.getVersion("constellation_hr", "kd").getVersion());

        // Clearing with a null isv is expected to drop the entry cached by the one-argument
        // getVersion.
        IndustryVersionService.clearCache("constellation_fi", null);
        IndustryVersionService.clearCache("constellation_hr", "kd");
        assertEquals("[3.0.0]", versions(IndustryVersionService.getVersion("constellation_fi")).toString());
        assertEquals("3.0.0", IndustryVersionService.getVersion("constellation_hr", "kd").getVersion());
    }

    @Test
    public void filterListsHoldTheBaseAndTheHighestPrefixedVersion() {
        // Each list holds the bos base version plus the highest version among products with the
        // matching prefix. Because 2.10.0 beats 2.9.0, versions are expected to compare part by
        // part as numbers, not as text.
        assertEquals("[5.0.1, 2.10.0]", versions(IndustryVersionService.getVersionInfos()).toString());
        assertEquals("[5.0.1, 1.2.0]", versions(IndustryVersionService.getGalaxyVersionInfos()).toString());

        // Raising galaxy_scm to 1.3.0 should make it the highest, but the cached 1.2.0 stays until
        // that product's key is cleared.
        sql("update t_bas_industry_version set fversion = '1.3.0' where fid = 5");
        assertEquals("[5.0.1, 1.2.0]", versions(IndustryVersionService.getGalaxyVersionInfos()).toString());
        IndustryVersionService.clearCache("galaxy_scm", "kd");
        assertEquals("[5.0.1, 1.3.0]", versions(IndustryVersionService.getGalaxyVersionInfos()).toString());
    }

    @Test
    public void captionsComeWithTheirVersions() {
        List<IndustryVersionInfo> all = IndustryVersionService.getCaptionInfos();
        // Versions 2, 3, 4 and 5 have caption rows, so four infos are expected. Version 3 carries
        // two captions and version 4's empty caption still counts, giving five in total.
        assertEquals(4, all.size());
        int captions = 0;
        for (IndustryVersionInfo info : all) {
            captions += info.getVerCaption().size();
        }
        assertEquals(5, captions);

        // newest first, as the SQL orders them
        assertEquals("[1.1.9, 2.10.0, 2.9.0]", versions(IndustryVersionService.getCaption("finance")).toString());
        // Version 1.2.0 is absent from both finance lists because its caption is empty. With an
        // isv, the product name is matched as a prefix: fin finds the same three, h finds only the
        // hr caption, and bos has none.
        assertEquals("[1.1.9, 2.10.0, 2.9.0]", versions(IndustryVersionService.getCaption("kd", "fin")).toString());
        assertEquals(1, IndustryVersionService.getCaption("kd", "h").size());
        assertEquals(0, IndustryVersionService.getCaption("bos", "fin").size());

        IndustryVersionInfo hr = IndustryVersionService.getCaption("constellation_hr", "kd", "hr");
        assertEquals("constellation_hr name", hr.getProductName());
        assertEquals("hr two ten", hr.getVerCaption().get(0).getCaption());

        // The caption is changed behind the cache, so the old text is served until the three-part
        // key is cleared.
        sql("update t_bas_versioncaption set fcaption = 'hr new' where fproductname = 'hr'");
        assertEquals("hr two ten", IndustryVersionService.getCaption("constellation_hr", "kd", "hr").getVerCaption().get(0).getCaption());
        IndustryVersionService.clearCache("constellation_hr", "kd", "hr");
        assertEquals("hr new", IndustryVersionService.getCaption("constellation_hr", "kd", "hr").getVerCaption().get(0).getCaption());
    }
}
