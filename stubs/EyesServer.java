// Stand-in for the visual-testing service (stubs/, see README): a small HTTP server on this machine that
// keeps batches, sessions, images and baselines in memory, compares checkpoint images pixel by pixel
// and serves the results. Start: java -cp target/simple-test-runner.jar EyesServer <port>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class EyesServer {

    /** How far a colour channel may differ before a pixel differs, but at the EXACT level. */
    private static final int CHANNEL_TOLERANCE = 16;
    private static final int DIFF_MARK = 0xFF0000;

    private static class Step {
        String tag;
        String imageId;
        boolean isMatching;
        String matchLevel;
        JSONArray ignore;
    }

    private static class Session {
        String id;
        String batchId;
        String baselineKey;
        JSONObject startInfo;
        boolean isNew;
        List<Step> expected;
        List<Step> actual = new ArrayList<>();
        boolean isRunning = true;
    }

    private final HttpServer server;
    private final Map<String, String> batchNumbers = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    /**
     * Baselines live only in this map and vanish when the process ends, unlike the hosted service,
     * which keeps them between runs.
     */
    private final Map<String, List<Step>> baselines = new HashMap<>();
    private int lastId = 0;

    public EyesServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws IOException {
        EyesServer eyesServer = new EyesServer(Integer.parseInt(args[0]));
        System.out.println("EyesServer listening on http://localhost:" + eyesServer.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getQuery();
        // The query is read only for aborted and updateBaseline, so an API key sent with a request
        // is never checked here, unlike the hosted service, which refuses a request without a
        // valid key.
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameAndValue = pair.split("=", 2);
            query.put(nameAndValue[0], nameAndValue.length > 1 ? nameAndValue[1] : "");
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        Object answer;
        Matcher m;
        try {
            synchronized (this) {
                if (route.equals("POST /api/sessions/running")) {
                    answer = startSession(new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONObject("startInfo"),
                            "http://" + exchange.getRequestHeaders().getFirst("Host"));
                } else if ((m = match(route, "POST /api/sessions/running/(\\d+)")) != null) {
                    answer = matchWindow(running(m.group(1)), new JSONObject(new String(body, StandardCharsets.UTF_8)));
                } else if ((m = match(route, "DELETE /api/sessions/running/(\\d+)")) != null) {
                    answer = stopSession(running(m.group(1)), Boolean.parseBoolean(query.get("aborted")),
                            Boolean.parseBoolean(query.get("updateBaseline")), "http://" + exchange.getRequestHeaders().getFirst("Host"));
                } else if ((m = match(route, "GET /api/sessions/batches/(\\d+)/(\\d+)")) != null) {
                    answer = sessionJSON(result(m.group(1), m.group(2)));
                } else if ((m = match(route, "DELETE /api/sessions/batches/(\\d+)/(\\d+)")) != null) {
                    sessions.remove(result(m.group(1), m.group(2)).id);
                    answer = new JSONObject();
                } else if ((m = match(route, "GET /api/sessions/batches/(\\d+)/(\\d+)/steps/(\\d+)/diff")) != null) {
                    answer = diff(result(m.group(1), m.group(2)), Integer.parseInt(m.group(3)) - 1);
                } else if ((m = match(route, "GET /api/images/(\\d+)")) != null) {
                    answer = image(m.group(1));
                } else {
                    throw new NotFound(route);
                }
            }
        } catch (NotFound e) {
            send(exchange, 404, e.getMessage().getBytes(StandardCharsets.UTF_8), "text/plain");
            return;
        } catch (RuntimeException e) {
            send(exchange, 400, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
            return;
        }
        if (answer instanceof byte[]) {
            send(exchange, 200, (byte[]) answer, "image/png");
        } else {
            send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8), "application/json");
        }
    }

    private static class NotFound extends RuntimeException {
        NotFound(String what) {
            super("Not found: " + what);
        }
    }

    private static Matcher match(String route, String pattern) {
        Matcher m = Pattern.compile(pattern).matcher(route);
        return m.matches() ? m : null;
    }

    private static void send(HttpExchange exchange, int status, byte[] answer, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private Session running(String id) {
        Session session = sessions.get(id);
        if (session == null || !session.isRunning) {
            throw new NotFound("running session " + id);
        }
        return session;
    }

    private Session result(String batchId, String sessionId) {
        Session session = sessions.get(sessionId);
        if (session == null || !session.batchId.equals(batchId)) {
            throw new NotFound("session " + batchId + "/" + sessionId);
        }
        return session;
    }

    private byte[] image(String id) {
        if (!images.containsKey(id)) {
            throw new NotFound("image " + id);
        }
        return images.get(id);
    }

    /**
     * The baseline of app, test, viewport, environment (its name, else host OS and app) and branch.
     */
    private static String baselineKey(JSONObject startInfo, String branch) {
        String environment = startInfo.has("baselineEnvName") ? "env:" + startInfo.getString("baselineEnvName")
                : startInfo.optString("hostOS") + "/" + startInfo.optString("hostApp");
        JSONObject viewport = startInfo.getJSONObject("viewport");
        return startInfo.getString("appName") + "|" + startInfo.getString("testName") + "|" + viewport.getInt("width")
                + "x" + viewport.getInt("height") + "|" + environment + "|" + branch;
    }

    private JSONObject startSession(JSONObject startInfo, String server) {
        Session session = new Session();
        session.id = String.valueOf(++lastId);
        session.batchId = batchNumbers.computeIfAbsent(startInfo.getJSONObject("batch").getString("id"), id -> String.valueOf(batchNumbers.size() + 1));
        session.startInfo = startInfo;
        session.baselineKey = baselineKey(startInfo, startInfo.optString("branchName", "default"));
        List<Step> baseline = baselines.get(session.baselineKey);
        if (baseline == null && startInfo.has("parentBranchName")) {
            baseline = baselines.get(baselineKey(startInfo, startInfo.getString("parentBranchName")));
        }
        session.isNew = baseline == null;
        session.expected = baseline == null ? new ArrayList<>() : new ArrayList<>(baseline);
        sessions.put(session.id, session);
        return new JSONObject().put("id", session.id).put("sessionId", session.id).put("batchId", session.batchId)
                .put("url", resultUrl(session, server)).put("isNew", session.isNew);
    }

    private static String resultUrl(Session session, String server) {
        return server + "/app/batches/" + session.batchId + "/" + session.id + "?accountId=local";
    }

    /**
     * Compares the next step with the same step of the baseline; a failed match sent with
     * ignoreMismatch is not kept.
     */
    private JSONObject matchWindow(Session session, JSONObject data) {
        byte[] png = Base64.getDecoder().decode(data.getString("image"));
        int index = session.actual.size();
        Step expected = index < session.expected.size() ? session.expected.get(index) : null;
        boolean asExpected = expected == null ? session.isNew
                : matches(read(images.get(expected.imageId)), read(png), data.getString("matchLevel"), data.getJSONArray("ignore"));
        if (asExpected || !data.getBoolean("ignoreMismatch")) {
            Step step = new Step();
            step.tag = data.optString("tag");
            step.imageId = String.valueOf(++lastId);
            step.isMatching = asExpected;
            step.matchLevel = data.getString("matchLevel");
            step.ignore = data.getJSONArray("ignore");
            images.put(step.imageId, png);
            session.actual.add(step);
        }
        return new JSONObject().put("asExpected", asExpected);
    }

    private JSONObject stopSession(Session session, boolean isAborted, boolean updateBaseline, String server) {
        session.isRunning = false;
        int matches = (int) session.actual.stream().filter(step -> step.isMatching).count();
        int mismatches = session.actual.size() - matches;
        int missing = Math.max(0, session.expected.size() - session.actual.size());
        String status = isAborted ? "Aborted" : session.isNew || mismatches + missing == 0 ? "Passed" : "Unresolved";
        if (!isAborted && updateBaseline) {
            baselines.put(session.baselineKey, new ArrayList<>(session.actual));
        }
        return new JSONObject().put("id", session.id).put("batchId", session.batchId)
                .put("name", session.startInfo.getString("testName")).put("appName", session.startInfo.getString("appName"))
                .put("status", status).put("isNew", session.isNew).put("steps", session.actual.size())
                .put("matches", matches).put("mismatches", mismatches).put("missing", missing)
                .put("url", resultUrl(session, server));
    }

    private static JSONObject sessionJSON(Session session) {
        JSONArray expected = new JSONArray();
        JSONArray actual = new JSONArray();
        for (int i = 0; i < Math.max(session.expected.size(), session.actual.size()); i++) {
            boolean isMatching = i < session.actual.size() && session.actual.get(i).isMatching;
            expected.put(i < session.expected.size() ? stepJSON(session.expected.get(i), isMatching) : JSONObject.NULL);
            actual.put(i < session.actual.size() ? stepJSON(session.actual.get(i), isMatching) : JSONObject.NULL);
        }
        return new JSONObject().put("id", session.id).put("startInfo", session.startInfo)
                .put("expectedAppOutput", expected).put("actualAppOutput", actual);
    }

    private static JSONObject stepJSON(Step step, boolean isMatching) {
        return new JSONObject().put("tag", step.tag).put("image", new JSONObject().put("id", step.imageId)).put("isMatching", isMatching);
    }

    /**
     * The current image of a step, its pixels that differ from the baseline marked.
     */
    private byte[] diff(Session session, int index) {
        if (index < 0 || index >= session.actual.size() || index >= session.expected.size()) {
            throw new NotFound("step " + (index + 1));
        }
        Step step = session.actual.get(index);
        BufferedImage current = read(images.get(step.imageId));
        BufferedImage marked = new BufferedImage(current.getWidth(), current.getHeight(), BufferedImage.TYPE_INT_RGB);
        marked.getGraphics().drawImage(current, 0, 0, null);
        BufferedImage baseline = read(images.get(session.expected.get(index).imageId));
        for (int y = 0; y < current.getHeight(); y++) {
            for (int x = 0; x < current.getWidth(); x++) {
                if (pixelDiffers(baseline, current, x, y, step.matchLevel, step.ignore)) {
                    marked.setRGB(x, y, DIFF_MARK);
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(marked, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return png.toByteArray();
    }

    /**
     * NONE always matches; else no pixel outside the ignore regions may differ; images of different
     * sizes never match.
     */
    private static boolean matches(BufferedImage baseline, BufferedImage current, String matchLevel, JSONArray ignore) {
        if (matchLevel.equals("NONE")) {
            return true;
        }
        if (baseline.getWidth() != current.getWidth() || baseline.getHeight() != current.getHeight()) {
            return false;
        }
        for (int y = 0; y < current.getHeight(); y++) {
            for (int x = 0; x < current.getWidth(); x++) {
                if (pixelDiffers(baseline, current, x, y, matchLevel, ignore)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean pixelDiffers(BufferedImage baseline, BufferedImage current, int x, int y, String matchLevel, JSONArray ignore) {
        for (int i = 0; i < ignore.length(); i++) {
            JSONObject region = ignore.getJSONObject(i);
            if (x >= region.getInt("left") && x < region.getInt("left") + region.getInt("width")
                    && y >= region.getInt("top") && y < region.getInt("top") + region.getInt("height")) {
                return false;
            }
        }
        if (x >= baseline.getWidth() || y >= baseline.getHeight()) {
            return true;
        }
        int tolerance = matchLevel.equals("EXACT") ? 0 : CHANNEL_TOLERANCE;
        int a = baseline.getRGB(x, y);
        int b = current.getRGB(x, y);
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs(((a >> shift) & 0xFF) - ((b >> shift) & 0xFF)) > tolerance) {
                return true;
            }
        }
        return false;
    }

    private static BufferedImage read(byte[] png) {
        try {
            return ImageIO.read(new ByteArrayInputStream(png));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
