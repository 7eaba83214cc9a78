/*
 * Runs whole visual-testing jobs end to end. Each test writes HTML pages and a job XML through the
 * Jobs helpers, runs the job, and checks the printed result lines of the form "Test 'name' of
 * 'App': status". Through the result URLs in that output, it also checks the session JSON the
 * local server keeps. One EyesServer is started for the whole class on a port the system picks,
 * and the settings file written once points every job at it. Baselines live in that server across
 * runs, so when a test runs the same job twice, its first run becomes the baseline of the next.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The visual jobs, run in headless Chromium against the service stand-in and read back through
 * its results API.
 */
class VisualJobsTest {

    /**
     * Every job below that uses this gets 640x480 sessions. The baseline key includes the
     * viewport, and the downloads test checks both the 640-pixel image width and the "(640x480)"
     * in the report file name.
     */
    private static final String VIEWPORT = "<viewport width='640' height='480'/>";
    private static EyesServer server;
    private static String settings;

    @BeforeAll
    static void startService() throws IOException {
        // Port 0 lets the system choose a free port; getPort then reads the bound one, which is
        // what the settings file must carry.
        server = new EyesServer(0);
        // The last argument is extra XML for the settings file: empty here, and a matchLevel
        // element in the match-level test, which writes its own settings files against the same
        // port.
        settings = Jobs.settings("visual-settings.xml", server.getPort(), "");
    }

    @AfterAll
    static void stopService() {
        // Stopping with no delay drops every in-memory session and baseline.
        server.stop();
    }

    private static String checkWindowOf(String page, String tag) {
        // Two actions: navigate to the page URL, then a window checkpoint whose step name is the
        // tag.
        return "<action type='navigate'>" + page + "</action><action type='checkWindow'>" + tag + "</action>";
    }

    /**
     * The first run has no baseline, so its session is new and passes, and the second run matches
     * what the first left. The third run comes after the page text changes at the same URL, so its
     * one step mismatches. That third run also downloads baseline, current and diff images plus a
     * JSON report.
     */
    @Test
    void aTestIsNewThenPassesThenAfterAChangeIsUnresolvedWithItsImagesDownloaded() throws Exception {
        String page = Jobs.page("home.html", "<h1>Home</h1>");
        String job = Jobs.job("three-runs.xml", settings, "Three runs", VIEWPORT, checkWindowOf(page, "home page"));
        assertTrue(Jobs.run(job, "-applitoolslogs").contains("Test 'Three runs' of 'App': Passed (new)"));
        assertTrue(Jobs.run(job, "-applitoolslogs").contains("Test 'Three runs' of 'App': Passed,"));

        // Rewriting the same file keeps the URL, test name and viewport, so the baseline key is
        // unchanged and only the pixels differ.
        Jobs.page("home.html", "<h1>Home, changed</h1>");
        Path downloads = Jobs.DIR.resolve("downloads");
        // All four downloads go to one folder; the JSON report's name attribute becomes part of
        // its file name.
        String output = Jobs.run(Jobs.job("three-runs-downloads.xml", settings, "Three runs", VIEWPORT
                + "<download type='baselines'>" + downloads + "</download><download type='currents'>" + downloads + "</download>"
                + "<download type='diffs'>" + downloads + "</download><download type='json report' name='report'>" + downloads + "</download>",
                checkWindowOf(page, "home page")), "-applitoolslogs");

        assertTrue(output.contains("Test 'Three runs' of 'App': Unresolved, steps: 1, matches: 0, mismatches: 1"), output);
        String url = Jobs.resultUrls(output, "Three runs").get(0);
        JSONObject step = Jobs.session(url).getJSONArray("actualAppOutput").getJSONObject(0);
        assertFalse(step.getBoolean("isMatching"));
        String[] ids = url.replaceAll("\\?.*", "").split("/");
        File folder = downloads.resolve(ids[ids.length - 2]).resolve(ids[ids.length - 1]).toFile();
        // Image files are named by step number, tag with its space turned into an underscore, and
        // kind: tag "home page" at step 1 gives "1 home_page current.png".
        BufferedImage current = ImageIO.read(new File(folder, "1 home_page current.png"));
        assertEquals(640, ImageIO.read(new File(folder, "1 home_page baseline.png")).getWidth());
        BufferedImage diff = ImageIO.read(new File(folder, "1 home_page diff.png"));
        // Compared by pixel count, since the server draws the diff on a copy of the current image
        // of the same size.
        assertEquals(current.getWidth() * current.getHeight(), diff.getWidth() * diff.getHeight());
        // Changed pixels are marked pure red, and the page itself has none, so any red in the diff
        // is a mark.
        assertTrue(countRed(diff) > 0);
        assertEquals(0, countRed(current));
        try (var reports = Files.list(downloads)) {
            // The report name is json, some digits, the name attribute and the viewport in
            // parentheses; get() fails the test with NoSuchElementException if no such file was
            // written.
            Path report = reports.filter(p -> p.getFileName().toString().matches("json\\d+-report\\(640x480\\)\\.json")).findFirst().get();
            // The report keeps the tag as written, with its space, under expectedAppOutput.
            assertEquals("home page", new JSONObject(Files.readString(report)).getJSONArray("expectedAppOutput").getJSONObject(0).getString("tag"));
        }
        // Without a viewport element the report name carries "(null)" where the size would be.
        Jobs.run(Jobs.job("no-viewport.xml", settings, "No viewport", "<download type='json report' name='plain'>" + downloads + "</download>",
                checkWindowOf(page, "home page")));
        try (var reports = Files.list(downloads)) {
            assertTrue(reports.anyMatch(p -> p.getFileName().toString().matches("json\\d+-plain\\(null\\)\\.json")));
        }
    }

    /**
     * Counts pixels whose red, green and blue equal 0xFF0000 exactly. Masking with 0xFFFFFF drops
     * the alpha byte, so 0xFFFF0000 counts while 0xFFFE0000 does not.
     */
    private static int countRed(BufferedImage image) {
        int red = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                red += (image.getRGB(x, y) & 0xFFFFFF) == 0xFF0000 ? 1 : 0;
            }
        }
        return red;
    }

    @Test
    void checkImageSendsAnImageFileAsASeparateTest() throws Exception {
        // A black 120x80 picture with one pixel set, so the uploaded image can be recognised by
        // that pixel and its width.
        BufferedImage picture = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
        picture.setRGB(10, 20, 0x336699);
        File file = Jobs.DIR.resolve("picture.png").toFile();
        ImageIO.write(picture, "png", file);

        // With createSeparateTest the file is checked under its own test name, A picture, not the
        // job's.
        String output = Jobs.run(Jobs.job("check-image.xml", settings, "Image host", VIEWPORT,
                "<action type='checkImage' path='" + file + "' createSeparateTest='true' testname='A picture'>picture</action>"), "-applitoolslogs");

        assertTrue(output.contains("Test 'A picture' of 'App': Passed (new)"), output);
        // The image id is read from the first actual step, then the PNG is fetched straight from
        // the server's image route.
        String imageId = Jobs.session(Jobs.resultUrls(output, "A picture").get(0)).getJSONArray("actualAppOutput")
                .getJSONObject(0).getJSONObject("image").getString("id");
        BufferedImage sent = ImageIO.read(new ByteArrayInputStream(Jobs.get("http://localhost:" + server.getPort() + "/api/images/" + imageId)));
        assertEquals(0x336699, sent.getRGB(10, 20) & 0xFFFFFF);
        assertEquals(120, sent.getWidth());
    }

    @Test
    void compareChecksTheCurrentPageAgainstTheBaselinePage() throws Exception {
        String baseline = Jobs.page("compare-one.html", "<h1>One</h1>");
        String current = Jobs.page("compare-two.html", "<h1>Two</h1>");

        // The baseline block runs first and creates a new test named Compared. The current block
        // then checks the second page against it, so the same name prints Passed (new) and then
        // Unresolved.
        String output = Jobs.run(Jobs.job("compare.xml", settings, "Compare host", VIEWPORT,
                "<action type='compare' testName='Compared'><baseline url='" + baseline + "'><action type='checkWindow'>page</action></baseline>"
                + "<current url='" + current + "'><action type='checkWindow'>page</action></current></action>"), "-applitoolslogs");

        assertTrue(output.contains("Test 'Compared' of 'App': Passed (new)"), output);
        assertTrue(output.contains("Test 'Compared' of 'App': Unresolved"), output);
    }

    /**
     * Writes one page per argument, numbered from 0, and a sitemap listing their URLs in that
     * order. For example, sitemap("crawl", "First", "Second", "Third") writes crawl0.html to
     * crawl2.html and returns what Jobs.write gives for crawl-sitemap.xml.
     */
    private static String sitemap(String name, String... pages) throws IOException {
        StringBuilder urls = new StringBuilder();
        for (int i = 0; i < pages.length; i++) {
            urls.append("<url><loc>").append(Jobs.page(name + i + ".html", "<h1>" + pages[i] + "</h1>")).append("</loc></url>");
        }
        return Jobs.write(name + "-sitemap.xml", "<urlset>" + urls + "</urlset>");
    }

    @Test
    void crawlOfSelectedSitemapIndexesMakesATestOfEachPage() throws Exception {
        String sitemap = sitemap("crawl", "First", "Second", "Third");

        // indexes:1,3 counts from 1, as the assertions show: it selects crawl0.html and
        // crawl2.html and skips crawl1.html.
        String output = Jobs.run(Jobs.job("crawl.xml", settings, "Crawl", VIEWPORT,
                "<action type='crawl' from='sitemap.xml file' path='" + sitemap + "' select='indexes:1,3' createSeparateTests='true'/>"),
                "-applitoolslogs");

        assertTrue(output.contains("Test 'Crawl (file://" + Jobs.DIR.resolve("crawl0.html") + ")' of 'App': Passed (new)"), output);
        assertTrue(output.contains("Test 'Crawl (file://" + Jobs.DIR.resolve("crawl2.html") + ")' of 'App': Passed (new)"), output);
        assertFalse(output.contains("crawl1.html"), output);
    }

    @Test
    void smartSplitRunsEachGroupOfSitemapPagesOnce() throws Exception {
        String sitemap = sitemap("split", "First", "Second", "Third");

        // max='2' over three URLs makes groups 1-2 and 3-3, and each page still gets exactly one
        // result, so no page is checked by both groups.
        String output = Jobs.run(Jobs.job("split.xml", settings, "Split", VIEWPORT,
                "<smartSplit to='sitemap url groups' max='2' path='" + sitemap + "'/>",
                "<action type='crawl' from='sitemap.xml file' path='" + sitemap + "' createSeparateTests='true'/>"), "-applitoolslogs");

        assertTrue(output.contains("Group:1-2 was created.\nGroup:3-3 was created."), output);
        for (int i = 0; i < 3; i++) {
            assertEquals(1, Jobs.resultUrls(output, "Split (file://" + Jobs.DIR.resolve("split" + i + ".html") + ")").size(), output);
        }
    }

    @Test
    void twoViewportsGiveTwoSessionsWhoseUrlsReachTheConsequentScript() throws Exception {
        String page = Jobs.page("viewports.html", "<h1>Sizes</h1>");
        // Two viewports run the job twice, once per size; the assertion's messageOnTrue prints
        // env[RESULT_URL] as it stands in that run.
        Path job = Path.of(Jobs.job("viewports.xml", settings, "Viewports", "<viewport width='500' height='400'/><viewport width='640' height='480'/>",
                checkWindowOf(page, "page") + "<action type='assertion' value='true' messageOnTrue='env[RESULT_URL]' messageOnFalse='-'/>"));
        Path after = Jobs.DIR.resolve("after.txt");
        // The script writes to a .part file and renames it, so the polling below sees after.txt
        // only once it is complete.
        String script = Jobs.write("after.sh", "echo \"RESULT_URL=$RESULT_URL\" > " + after + ".part && mv " + after + ".part " + after + "\n");
        // Adds consequentScript to the Job element by text replacement, so this depends on the job
        // file containing a bare <Job> tag.
        Files.writeString(job, Files.readString(job).replace("<Job>", "<Job consequentScript='sh " + script + "'>"));

        String output = Jobs.run(job.toString(), "-applitoolslogs");

        List<String> urls = Jobs.resultUrls(output, "Viewports");
        assertEquals(2, urls.size(), output);
        JSONObject first = Jobs.session(urls.get(0)).getJSONObject("startInfo").getJSONObject("viewport");
        JSONObject second = Jobs.session(urls.get(1)).getJSONObject("startInfo").getJSONObject("viewport");
        // Sums are checked because the test does not fix which session came first: 500+640 and
        // 400+480 hold either way.
        assertEquals(500 + 640, first.getInt("width") + second.getInt("width"));
        assertEquals(400 + 480, first.getInt("height") + second.getInt("height"));
        // The second run sees the result URL of the first in its environment.
        assertTrue(output.contains("PASSED: " + urls.get(0)), output);
        // Waits at most 50 times 100 ms, five seconds in all, for the script's file.
        for (int wait = 0; wait < 50 && !Files.exists(after); wait++) {
            Thread.sleep(100);
        }
        // After the last run, the script sees the URL of the second session.
        assertEquals("RESULT_URL=" + urls.get(1) + "\n", Files.readString(after));
    }

    @Test
    void checkFrameAsASeparateTest() throws Exception {
        // The frame is found by its name attribute; srcdoc gives it content without a second file.
        String page = Jobs.page("frame.html", "<h1>Outside</h1><iframe name='inner' srcdoc='<p>Inside</p>'></iframe>");

        String output = Jobs.run(Jobs.job("frame.xml", settings, "Frame host", VIEWPORT, "<action type='navigate'>" + page + "</action>"
                + "<action type='checkFrame' name='inner' createSeparateTests='true' testname='Framed'>frame</action>"), "-applitoolslogs");

        // steps: 1 shows the separate test holds only the frame checkpoint.
        assertTrue(output.contains("Test 'Framed' of 'App': Passed (new), steps: 1"), output);
    }

    @Test
    void deleteOnFinishLeavesNoResult() throws Exception {
        String page = Jobs.page("deleted.html", "<h1>Gone</h1>");

        // deleteOn='finish' removes the session once its test ends, so fetching its result
        // afterwards must fail.
        String output = Jobs.run(Jobs.job("delete.xml", settings, "Delete host", VIEWPORT, "<action type='navigate'>" + page + "</action>"
                + "<action type='checkWindow' createSeparateTests='true' testname='Deleted' deleteOn='finish'>page</action>"), "-applitoolslogs");

        String url = Jobs.resultUrls(output, "Deleted").get(0);
        // Jobs.session throws an IOException whose message ends with the HTTP status, here the
        // server's 404 for a session it no longer has.
        assertTrue(assertThrows(IOException.class, () -> Jobs.session(url)).getMessage().endsWith("answered 404"));
    }

    @Test
    void theMatchLevelOfTheSettingsDecidesWhetherASmallChangeMatters() throws Exception {
        // The grey channels go from 0x80 to 0x84, a difference of 4 in each of red, green and
        // blue.
        String page = Jobs.page("grey.html", "<body style='background: #808080'><h1>Grey</h1></body>");
        // This run makes the 0x80 page the baseline. Match level is not part of the baseline key,
        // so the strict and exact jobs below, with the same test name and viewport, compare
        // against it.
        Jobs.run(Jobs.job("grey.xml", settings, "Grey", VIEWPORT, checkWindowOf(page, "page")));
        Jobs.page("grey.html", "<body style='background: #848484'><h1>Grey</h1></body>");

        // At strict the server allows 16 per channel, so a difference of 4 passes; at exact it
        // allows 0, so the same change is Unresolved.
        String strict = Jobs.settings("strict-settings.xml", server.getPort(), "<matchLevel>strict</matchLevel>");
        assertTrue(Jobs.run(Jobs.job("grey-strict.xml", strict, "Grey", VIEWPORT, checkWindowOf(page, "page")), "-applitoolslogs")
                .contains("Test 'Grey' of 'App': Passed,"));
        String exact = Jobs.settings("exact-settings.xml", server.getPort(), "<matchLevel>exact</matchLevel>");
        assertTrue(Jobs.run(Jobs.job("grey-exact.xml", exact, "Grey", VIEWPORT, checkWindowOf(page, "page")), "-applitoolslogs")
                .contains("Test 'Grey' of 'App': Unresolved,"));
    }

    @Test
    void anIgnoredRegionMayChange() throws Exception {
        String page = Jobs.page("clock.html", "<h1>Clock</h1><p id='clock'>10:00</p>");
        // The first checkpoint covers the window with the clock element ignored; the second
        // captures only the clock element.
        String job = Jobs.job("clock.xml", settings, "Clock", VIEWPORT, "<action type='navigate'>" + page + "</action>"
                + "<action type='check' target='window' stepname='without the clock'><add type='ignoreRegion' by='id' selector='clock'/></action>"
                + "<action type='checkRegion' by='id' selector='clock' stitchContent='false'>the clock</action>");
        // This first run records the baseline with 10:00 on the clock.
        Jobs.run(job);
        Jobs.page("clock.html", "<h1>Clock</h1><p id='clock'>11:59</p>");

        JSONArray steps = Jobs.session(Jobs.resultUrls(Jobs.run(job, "-applitoolslogs"), "Clock").get(0)).getJSONArray("actualAppOutput");

        // Step 0 matches because the changed text lies inside its ignore region; step 1, the clock
        // alone, does not.
        assertTrue(steps.getJSONObject(0).getBoolean("isMatching"));
        assertFalse(steps.getJSONObject(1).getBoolean("isMatching"));
    }

    @Test
    void overrideBaselineSavesTheFailedTestAndStepsNotReachedAreMissing() throws Exception {
        String page = Jobs.page("saved.html", "<h1>Before</h1>");
        // overridebaseline makes the separate Overridden test save its result as the baseline even
        // when it fails.
        String override = "<action type='navigate'>" + page + "</action>"
                + "<action type='checkWindow' createSeparateTests='true' testname='Overridden' overridebaseline='true'>page</action>";
        // This first run gives Missing two steps, one and two, as its baseline.
        Jobs.run(Jobs.job("saved-first.xml", settings, "Missing", VIEWPORT, override
                + "<action type='checkWindow'>one</action><action type='checkWindow'>two</action>"));
        Jobs.page("saved.html", "<h1>After</h1>");
        // This job checks only step one, so step two of the baseline is never reached.
        String job = Jobs.job("saved.xml", settings, "Missing", VIEWPORT, override + "<action type='checkWindow'>one</action>");

        String second = Jobs.run(job, "-applitoolslogs");
        assertTrue(second.contains("Test 'Overridden' of 'App': Unresolved"), second);
        // Step one mismatches after the page change, and step two counts as missing: 2 baseline
        // steps minus 1 actual step.
        assertTrue(second.contains("Test 'Missing' of 'App': Unresolved, steps: 1, matches: 0, mismatches: 1, missing: 1"), second);
        // The session JSON pads actualAppOutput with null where a baseline step has no actual one.
        assertTrue(Jobs.session(Jobs.resultUrls(second, "Missing").get(0)).getJSONArray("actualAppOutput").isNull(1));
        String third = Jobs.run(job, "-applitoolslogs");
        // Overridden passes now because the second run saved the After page as its baseline, while
        // Missing was never overridden and stays Unresolved.
        assertTrue(third.contains("Test 'Overridden' of 'App': Passed,"), third);
        assertTrue(third.contains("Test 'Missing' of 'App': Unresolved"), third);
    }
}
