import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Test helper: writes job files into a temporary folder and runs them through Main as a user does,
 * in headless Chromium.
 */
class Jobs {

    /**
     * One folder for all tests in the JVM. Files with the same name overwrite each other.
     */
    static final Path DIR = createDir();

    private static Path createDir() {
        try {
            return Files.createTempDirectory("jobs");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String write(String name, String content) throws IOException {
        Path file = DIR.resolve(name);
        // Names may include folders.
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
        return file.toString();
    }

    static String page(String name, String html) throws IOException {
        return "file://" + write(name, html);
    }

    /**
     * The definitions: the headless Chromium options and what is added.
     */
    static String definitions(String extra) throws IOException {
        // Rewritten on every call, so extra from an earlier call is dropped.
        return write("definitions.xml", "<definitions><ChromeOptions name=\"headless\"><argument>--headless</argument>"
                + "<argument>--no-sandbox</argument><argument>--disable-gpu</argument>"
                + "<argument>--disable-background-networking</argument></ChromeOptions>" + extra + "</definitions>");
    }

    /**
     * A settings file for the service stand-in on the port, and the plain definitions.
     */
    static String settings(String name, int port, String extra) throws IOException {
        // This rewrites the definitions with no extra, so a test that needs extra definitions
        // calls definitions() after settings(), as ActionsJobTest does.
        definitions("");
        return write(name, "<applitools><apikey>key</apikey><viewKey>key</viewKey><server>http://localhost:" + port
                + "</server><matchTimeout>0</matchTimeout>" + extra + "</applitools>");
    }

    static String job(String name, String settings, String test, String configuration, String actions) throws IOException {
        return job(name, settings, test, configuration, "", actions);
    }

    /**
     * A job of one test with one configuration (the settings, headless Chromium and what is added),
     * what comes before its execute block, and the actions.
     */
    static String job(String name, String settings, String test, String configuration, String beforeExecute, String actions)
            throws IOException {
        // load reads DIR's definitions.xml, which settings() or definitions() must have written.
        // "headless" names the ChromeOptions there.
        return write(name, "<Job><load>" + DIR.resolve("definitions.xml") + "</load><batch name=\"Tests\">"
                + "<test appname=\"App\" testname=\"" + test + "\"><configuration><applitools>" + settings + "</applitools>"
                + "<driver useChromeOptions=\"headless\">chrome</driver>" + configuration + "</configuration>"
                + beforeExecute + "<execute>" + actions + "</execute></test></batch></Job>");
    }

    /**
     * Runs the program with the arguments and gives back what it printed.
     */
    static String run(String... args) throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for the whole JVM, so output from other threads during the run is
        // captured too.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            Main.main(args);
        } finally {
            // Restored even when main throws.
            System.setOut(original);
        }
        String output = printed.toString(StandardCharsets.UTF_8);
        // Echoed so the test log still shows what the run printed.
        original.print(output);
        return output;
    }

    /**
     * The result URLs the Eyes log gave for the test, in order.
     */
    static List<String> resultUrls(String output, String test) {
        List<String> urls = new ArrayList<>();
        // Takes the first "http..." after "Test 'name' of '...': ", up to the next whitespace.
        Matcher m = Pattern.compile("Test '" + Pattern.quote(test) + "' of '[^']*': .*?(http\\S+)").matcher(output);
        while (m.find()) {
            urls.add(m.group(1));
        }
        return urls;
    }

    static JSONObject session(String resultUrl) throws IOException {
        // E.g. ".../app/batches/b1/s1?accountId=x" becomes
        // ".../api/sessions/batches/b1/s1?format=json".
        return new JSONObject(new String(get(resultUrl.replace("/app/", "/api/sessions/").replaceAll("\\?.*", "?format=json")),
                StandardCharsets.UTF_8));
    }

    static byte[] get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // On any status other than 200 the body is never read.
        if (connection.getResponseCode() != 200) {
            throw new IOException(url + " answered " + connection.getResponseCode());
        }
        return connection.getInputStream().readAllBytes();
    }
}
