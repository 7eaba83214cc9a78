// Stand-in for the Eyes SDK class of this name, written from this project's calls (stubs/, see README).
package com.applitools.eyes;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Speaks JSON over HTTP with the visual-testing service (the requests that EyesServer serves),
 * through the proxy when one is set.
 */
public class RestServerConnector implements ServerConnector {

    private static final int TIMEOUT = 5 * 60 * 1000;

    private String apiKey;
    private URI serverUrl;
    private ProxySettings proxySettings;

    @Override
    public void setApiKey(String value) {
        apiKey = value;
    }

    @Override
    public String getApiKey() {
        return apiKey;
    }

    @Override
    public void setServerUrl(URI url) {
        serverUrl = url;
    }

    @Override
    public URI getServerUrl() {
        return serverUrl;
    }

    @Override
    public void setProxy(ProxySettings proxySettings) {
        this.proxySettings = proxySettings;
    }

    @Override
    public ProxySettings getProxy() {
        return proxySettings;
    }

    @Override
    public int getTimeout() {
        return TIMEOUT;
    }

    @Override
    public RunningSession startSession(SessionStartInfo runningSessionSettings) {
        JSONObject body = new JSONObject().put("startInfo", runningSessionSettings.toJSON());
        return new RunningSession(send(new HttpPost(url("/api/sessions/running", "")), body));
    }

    @Override
    public TestResults stopSession(RunningSession runningSession, boolean isAborted, boolean save) {
        String query = "&aborted=" + isAborted + "&updateBaseline=" + save;
        return new TestResults(send(new HttpDelete(url("/api/sessions/running/" + runningSession.getId(), query)), null), this);
    }

    @Override
    public void deleteSession(TestResults testResults) {
        send(new HttpDelete(url("/api/sessions/batches/" + testResults.getBatchId() + "/" + testResults.getId(), "")), null);
    }

    @Override
    public MatchResult matchWindow(RunningSession runningSession, MatchWindowData matchWindowData) {
        JSONObject answer = send(new HttpPost(url("/api/sessions/running/" + runningSession.getId(), "")), matchWindowData.toJSON());
        return new MatchResult(answer.getBoolean("asExpected"));
    }

    private String url(String path, String query) {
        // This stub fails without a URL; the SDK falls back to its default public server.
        if (serverUrl == null) {
            throw new IllegalStateException("No server URL is set (the settings file's <server>)");
        }
        String base = serverUrl.toString().replaceAll("/+$", "");
        return base + path + "?apiKey=" + URLEncoder.encode(apiKey == null ? "" : apiKey, StandardCharsets.UTF_8) + query;
    }

    private JSONObject send(HttpRequestBase request, JSONObject body) {
        if (body != null) {
            ((HttpPost) request).setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
        }
        try (CloseableHttpClient client = createClient()) {
            HttpResponse response = client.execute(request);
            String answer = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            int status = response.getStatusLine().getStatusCode();
            if (status != 200) {
                throw new IllegalStateException(request.getMethod() + " " + request.getURI().getPath() + " answered " + status + ": " + answer);
            }
            return new JSONObject(answer);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private CloseableHttpClient createClient() {
        HttpClientBuilder builder = HttpClientBuilder.create().setDefaultRequestConfig(
                RequestConfig.custom().setConnectTimeout(TIMEOUT).setSocketTimeout(TIMEOUT).build());
        if (proxySettings != null) {
            URI proxyUri = URI.create(proxySettings.getUri().trim());
            HttpHost proxy = new HttpHost(proxyUri.getHost(), proxyUri.getPort(), proxyUri.getScheme());
            builder.setProxy(proxy);
            if (proxySettings.getUsername() != null) {
                BasicCredentialsProvider credentials = new BasicCredentialsProvider();
                credentials.setCredentials(new AuthScope(proxy),
                        new UsernamePasswordCredentials(proxySettings.getUsername(), proxySettings.getPassword()));
                builder.setDefaultCredentialsProvider(credentials);
            }
        }
        return builder.build();
    }
}
