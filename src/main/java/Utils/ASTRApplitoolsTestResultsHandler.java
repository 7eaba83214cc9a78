/*
 * Parses a test's result URL into server, batch and session, loads the session JSON once in the
 * constructor, and then serves every download from that object: baseline and current images by
 * image id, diffs by step number, and the JSON itself. Each request goes through get, which
 * appends the view key as apiKey. Image files land under location/batchId/sessionId.
 */
package Utils;

import com.applitools.eyes.TestResults;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a test's session back through the service's results API and downloads its images and report.
 */
public class ASTRApplitoolsTestResultsHandler {

	private String serverUrl;
	private String batchId;
	private String sessionId;
	private String viewKey;
	private JSONObject session;

	/**
	 * The result URL has the form {server}/app/batches/{batchId}/{sessionId}?accountId=...
	 */
	public ASTRApplitoolsTestResultsHandler(TestResults testResults, String viewKey) throws Exception {
		URI resultUrl = new URI(testResults.getUrl());
		String[] path = resultUrl.getPath().split("/");
		this.serverUrl = resultUrl.getScheme() + "://" + resultUrl.getRawAuthority();
		this.batchId = path[path.length - 2];
		this.sessionId = path[path.length - 1];
		this.viewKey = viewKey;
		// The query ends in '&' so get can append apiKey; any failure here makes construction
		// throw.
		this.session = new JSONObject(new String(get(sessionUrl() + "?format=json&"), StandardCharsets.UTF_8));
	}

	public void downloadBaselineImages(String location) throws IOException {
		downloadImages(location, session.getJSONArray("expectedAppOutput"), "baseline");
	}

	public void downloadCurrentImages(String location) throws IOException {
		downloadImages(location, session.getJSONArray("actualAppOutput"), "current");
	}

	/**
	 * One diff a step whose current image differs from its baseline.
	 */
	public void downloadDiffs(String location) throws IOException {
		JSONArray expected = session.getJSONArray("expectedAppOutput");
		JSONArray actual = session.getJSONArray("actualAppOutput");
		for (int i = 0; i < actual.length(); i++) {
			// Only steps present in both arrays and marked not matching get a diff; with 3 actual
			// and 2 expected outputs, step 3 is skipped. Step numbers in the URL are 1-based.
			if (!actual.isNull(i) && i < expected.length() && !expected.isNull(i)
					&& !actual.getJSONObject(i).getBoolean("isMatching")) {
				byte[] diff = get(sessionUrl() + "/steps/" + (i + 1) + "/diff?");
				write(location, i, actual.getJSONObject(i).getString("tag"), "diff", diff);
			}
		}
	}

	public void downloadJsonResult(String location, String name) throws IOException {
		File file = new File(location, name + ".json");
		file.getParentFile().mkdirs();
		// Writes the session as the constructor loaded it, indented by 4; nothing is fetched
		// again.
		Files.write(file.toPath(), session.toString(4).getBytes(StandardCharsets.UTF_8));
	}

	private void downloadImages(String location, JSONArray outputs, String kind) throws IOException {
		for (int i = 0; i < outputs.length(); i++) {
			if (!outputs.isNull(i)) {
				JSONObject output = outputs.getJSONObject(i);
				byte[] image = get(serverUrl + "/api/images/" + output.getJSONObject("image").getString("id") + "?");
				write(location, i, output.getString("tag"), kind, image);
			}
		}
	}

	/**
	 * Writes location/batchId/sessionId/"<step number> <step tag> <kind>.png".
	 */
	private void write(String location, int stepIndex, String tag, String kind, byte[] image) throws IOException {
		File folder = new File(location, batchId + File.separator + sessionId);
		folder.mkdirs();
		// Each run of characters not allowed in file names, or of whitespace, becomes one
		// underscore: tag "Home page: top" on the first step gives "1 Home_page_top baseline.png".
		String safeTag = tag.replaceAll("[\\\\/:*?\"<>|\\s]+", "_");
		Files.write(new File(folder, (stepIndex + 1) + " " + safeTag + " " + kind + ".png").toPath(), image);
	}

	private String sessionUrl() {
		return serverUrl + "/api/sessions/batches/" + batchId + "/" + sessionId;
	}

	/**
	 * The url ends in '?' or '&', and the view key is added as the api key (kept out of error messages).
	 */
	private byte[] get(String url) throws IOException {
		// Without a view key the URL is sent as given, its trailing '?' or '&' included.
		String withKey = viewKey != null ? url + "apiKey=" + URLEncoder.encode(viewKey, "UTF-8") : url;
		// A new client is made and closed for every request.
		try (CloseableHttpClient client = HttpClients.createDefault()) {
			HttpResponse response = client.execute(new HttpGet(withKey));
			int status = response.getStatusLine().getStatusCode();
			if (status != 200)
				throw new IOException("GET " + url + " answered " + status);
			return EntityUtils.toByteArray(response.getEntity());
		}
	}
}
