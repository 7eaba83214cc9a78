/*
 * Checks job rules that need no visual check: configuration errors stop JobExecutor with their
 * messages, a test whose Eyes cannot be made leaves no chromedriver process, and smartSplit groups
 * sitemap URLs by a maximum.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Core.JobExecutor;

import org.junit.jupiter.api.Test;

class JobRulesTest {

    /**
     * The %s is replaced by the settings file path in job; the driver is none.
     */
    private static final String CONFIGURATION = "<configuration><applitools>%s</applitools><driver>none</driver></configuration>";

    private static String job(String testChildren) throws Exception {
        String settings = Jobs.settings("rules-settings.xml", 1, "");
        return Jobs.write("rules.xml", "<Job><batch><test appname='App' testname='Rules'>"
                + testChildren.replace("%s", settings) + "</test></batch></Job>");
    }

    @Test
    void misplacedOrConflictingConfigurationsStopTheJob() throws Exception {
        String afterExecute = job(CONFIGURATION + "<execute/>" + CONFIGURATION);
        assertEquals("Configurations cannot be made after test execution block",
                assertThrows(Exception.class, () -> new JobExecutor(afterExecute).execute()).getMessage());

        // A second driver element in one configuration gives the driver conflict message.
        String twoDrivers = job(CONFIGURATION.replace("</configuration>", "<driver>chrome</driver></configuration>") + "<execute/>");
        assertEquals("There is a Driver configuration conflict",
                assertThrows(Exception.class, () -> new JobExecutor(twoDrivers).execute()).getMessage());

        // A root element other than Job must also make execute throw.
        String notAJob = Jobs.write("not-a-job.xml", "<batch/>");
        assertThrows(Exception.class, () -> new JobExecutor(notAJob).execute());
    }

    @Test
    void aTestWhoseEyesCannotBeMadeLeavesNoBrowserRunning() throws Exception {
        Jobs.definitions("");
        // The space in the server host makes the URI invalid, so Eyes for this test cannot be
        // made.
        String settings = Jobs.write("bad-uri-settings.xml", "<applitools><apikey>key</apikey><server>http://local host:1</server></applitools>");

        Jobs.run(Jobs.job("bad-uri.xml", settings, "Bad URI", "", "<action type='checkWindow'>page</action>"));

        // Counts descendant processes of this JVM whose command ends in chromedriver; any left
        // means a browser outlived the failed test.
        assertEquals(0, ProcessHandle.current().descendants().filter(p -> p.info().command().orElse("").endsWith("chromedriver")).count());
    }

    @Test
    void smartSplitGroupsTheSitemapUrlsByTheMaximum() throws Exception {
        String sitemap = Jobs.write("split-sitemap.xml", "<urlset><url><loc>u1</loc></url><url><loc>u2</loc></url>"
                + "<url><loc>u3</loc></url><url><loc>u4</loc></url><url><loc>u5</loc></url></urlset>");

        String byTwo = Jobs.run(job(CONFIGURATION + "<smartSplit to='sitemap url groups' max='2' path='" + sitemap + "'/><execute/>"));
        // Five URLs with max 2 give groups of 2, 2 and 1, named by 1-based URL positions: 1-2,
        // 3-4, 5-5.
        assertTrue(byTwo.contains("Group:1-2 was created.\nGroup:3-4 was created.\nGroup:5-5 was created.\n"), byTwo);

        String byTen = Jobs.run(job(CONFIGURATION + "<smartSplit to='sitemap url groups' max='10' path='" + sitemap + "'/><execute/>"));
        // A maximum above the URL count gives one group of all five.
        assertTrue(byTen.contains("Group:1-5 was created.\n"), byTen);
    }
}
