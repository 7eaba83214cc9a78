package Utils;

import java.net.URL;

import org.apache.http.impl.client.HttpClientBuilder;
import org.openqa.selenium.remote.http.HttpClient;
import org.openqa.selenium.remote.internal.ApacheHttpClient;

/**
 * Gives Selenium HTTP clients made by a prepared builder, so its proxy and credentials apply.
 */
public class MyHttpClientFactory implements HttpClient.Factory {

	private final HttpClientBuilder builder;

	public MyHttpClientFactory(HttpClientBuilder builder) {
		this.builder = builder;
	}

	@Override
	public HttpClient createClient(URL url) {
		// Every client is built fresh from the same builder, so settings made on the builder
		// before this call apply to it.
		return new ApacheHttpClient(builder.build(), url);
	}

	@Override
	public void cleanupIdleClients() {
		// Each client is built fresh and not kept, so there is nothing to clean up.
	}
}
