/*
 * Tests DMImportAPI.importZip with zip archives built in memory. Before each test the import's
 * tables are emptied, and results are read back as "first column|second column" strings. The tests
 * cover saved records and jars, and the per-file log rows with their status. They also cover
 * overwriting by number, skipping an unknown XML root, rejecting an invalid record, and rollback
 * when the save callback throws.
 */
package kd.bos.domaindefine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;

import com.google.common.hash.Hashing;

import kd.bos.ServiceTestBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;

public class DMImportAPITest extends ServiceTestBase {
    /**
     * The %s placeholder is the operation name, so two imports can share a number but differ in
     * name.
     */
    private static final String OPERATION = "<bos_devp_operation><number>kdtest_op1</number><name>%s</name><isv>kdtest</isv></bos_devp_operation>";
    private static final String ELEMENT = "<bos_devp_element><number>kdtest_el1</number><name>元素一</name><isv>kdtest</isv><issys>false</issys></bos_devp_element>";

    @Before
    public void emptyTables() {
        for (String table : new String[] {"t_devp_operation", "t_devp_element", "t_devp_rule", "t_meta_ext_jar", "t_devp_dmimport", "t_devp_dmimportentry"}) {
            sql("delete from " + table);
        }
    }

    /**
     * Arguments must alternate entry name and content, so their count is even; each content is
     * written as UTF-8.
     */
    private static ByteArrayInputStream zip(String... namesAndContents) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return new ByteArrayInputStream(out.toByteArray());
    }

    private static List<String> rows(String sql) {
        return DB.query(DBRoute.meta, sql, rs -> {
            List<String> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getString(1) + "|" + rs.getString(2));
            }
            return list;
        });
    }

    @Test
    public void importSavesRecordsJarAndOneLogRowPerFile() throws Exception {
        List<DynamicObject> saved = new ArrayList<>();
        new DMImportAPI().importZip("a.zip", "first", zip("op.xml", String.format(OPERATION, "操作一"), "el.xml", ELEMENT,
            "lib/ext.jar", "jar bytes"), saved::addAll);

        // The callback receives the saved records: the operation and the element, without the jar.
        assertEquals(2, saved.size());
        assertEquals("[kdtest_op1|操作一]", rows("select fnumber, fname from t_devp_operation").toString());
        assertEquals("[kdtest_el1|元素一]", rows("select fnumber, fname from t_devp_element").toString());
        String hash = Hashing.sha256().hashString("jar bytes", StandardCharsets.UTF_8).toString();
        // The jar row is expected under the number domainjarkdtestlib/ext.jar, which contains the
        // jar's path inside the zip. Its fhash is the SHA-256 hex of the content, the same hash
        // ExtJarApi.save stores.
        assertEquals("[domainjarkdtestlib/ext.jar|" + hash + "]", rows("select fnumber, fhash from t_meta_ext_jar").toString());
        // 7 is the user id that ServiceTestBase sets on each test's request.
        assertEquals("[a.zip|7]", rows("select ffilename, fcreatorid from t_devp_dmimport").toString());
        // There is one entry per file, numbered from 1 in zip order, each with the first-import
        // status 新增.
        assertEquals("[1|op.xml 新增, 2|el.xml 新增, 3|lib/ext.jar 新增]",
            rows("select fseq, fentryfilename || ' ' || fstatus from t_devp_dmimportentry order by fseq").toString());
    }

    @Test
    public void importingTheSameNumberAgainOverwritesTheRecord() throws Exception {
        new DMImportAPI().importZip("a.zip", "first", zip("op.xml", String.format(OPERATION, "操作一"), "ext.jar", "v1"), null);
        // Clearing the entries lets the second import's log be checked alone, numbered again from
        // 1.
        sql("delete from t_devp_dmimportentry");
        new DMImportAPI().importZip("b.zip", "second", zip("op.xml", String.format(OPERATION, "操作二"), "ext.jar", "v2"), null);

        assertEquals("[kdtest_op1|操作二]", rows("select fnumber, fname from t_devp_operation").toString());
        // Both the record and the jar are expected with the status 覆盖, and the jar table keeps a
        // single row for the reused name.
        assertEquals("[1|op.xml 覆盖, 2|ext.jar 覆盖]",
            rows("select fseq, fentryfilename || ' ' || fstatus from t_devp_dmimportentry order by fseq").toString());
        assertEquals(1, rows("select fnumber, fhash from t_meta_ext_jar").size());
    }

    @Test
    public void anUnsupportedXmlIsSkippedAndTheRestImported() throws Exception {
        new DMImportAPI().importZip("a.zip", "first", zip("a.xml", "<bos_other><number>x</number></bos_other>",
            "op.xml", String.format(OPERATION, "操作一"), "ext.jar", "v1"), null);
        // The unsupported a.xml gets no log entry, so numbering starts with op.xml at 1.
        assertEquals("[1|op.xml, 2|ext.jar]", rows("select fseq, fentryfilename from t_devp_dmimportentry order by fseq").toString());
        assertEquals("[kdtest_op1|操作一]", rows("select fnumber, fname from t_devp_operation").toString());
    }

    @Test
    public void aRejectedRecordSavesNothing() throws Exception {
        String rule = "<bos_devp_rule><number>%s</number><isv>kdtest</isv>%s</bos_devp_rule>";
        // Each case is a number, extra XML and an expected fragment of the error message.
        // kdtest-r1 uses a hyphen, other_r1 lacks the kdtest prefix, and kdtest_r1 carries an
        // extra color element.
        String[][] cases = {{"kdtest-r1", "", "编码必须"}, {"other_r1", "", "开发商标识前缀"}, {"kdtest_r1", "<color>red</color>", "color"}};
        for (String[] c : cases) {
            try {
                new DMImportAPI().importZip("c.zip", "bad", zip("ok.xml", ELEMENT, "r.xml", String.format(rule, c[0], c[1])), null);
                fail(c[0]);
            } catch (KDException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(c[2]));
            }
        }
        // ok.xml was valid, yet the element table stays empty, so a rejection must stop the whole
        // archive, log header included.
        assertEquals(0, rows("select fnumber, fname from t_devp_element").size());
        assertEquals(0, rows("select fnumber, fname from t_devp_rule").size());
        assertEquals(0, rows("select ffilename, fdesc from t_devp_dmimport").size());
    }

    @Test
    public void aFailureInTheSaveRollsBackTheWholeImport() throws Exception {
        try {
            // The callback is given the records after they are saved, so throwing from it checks
            // that rows already written are rolled back.
            new DMImportAPI().importZip("a.zip", "first", zip("el.xml", ELEMENT, "ext.jar", "v1"), saved -> {
                throw new IllegalStateException("callback failed");
            });
            fail();
        } catch (IllegalStateException expected) {
            assertEquals(0, rows("select fnumber, fname from t_devp_element").size());
        }
    }
}
