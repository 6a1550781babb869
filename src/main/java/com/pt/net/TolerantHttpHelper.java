/*
 * Builds the Apache HttpClient instances used across the package and posts forms with shared
 * parameters. The class is itself an SSLSocketFactory whose socket methods delegate to its own TLS
 * SSLContext. createHttpClient registers one instance for the https scheme beside plain http. If
 * that setup throws, a default client with the same timeouts and user agent is returned instead,
 * so setup failures never reach the caller.
 */
package com.pt.net;

import android.os.Build;

import com.pt.app.ShareApplication;
import com.utils.ChannelConfig;
import com.utils.PrefsHelper;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public final class TolerantHttpHelper extends SSLSocketFactory {
	/**
	 * Created per instance in the constructor and used by both createSocket overrides in place of
	 * the parent factory's own context.
	 */
	SSLContext sslContext;

	/**
	 * Private, so only createHttpClient makes instances; the key store goes to the superclass,
	 * while the sockets this class returns come from sslContext.
	 */
	private TolerantHttpHelper(KeyStore keyStore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		super(keyStore);
		sslContext = SSLContext.getInstance("TLS");
		// default trust managers validate the server's certificate chain
		sslContext.init(null, null, null);
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
		// Layers TLS over an already connected socket for host and port; autoClose decides whether
		// closing the TLS socket also closes the one beneath.
		return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket() throws IOException {
		// Returns an unconnected TLS socket that the connection code connects afterwards.
		return sslContext.getSocketFactory().createSocket();
	}

	/**
	 * Each call builds a new client with its own connection manager, so callers shut that manager
	 * down when done, as postAndParse and registerDevice do.
	 */
	public static HttpClient createHttpClient() {
		DefaultHttpClient client;
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with a null stream yields an empty key store, which is only handed to the
			// superclass constructor.
			trustStore.load(null, null);

			SSLSocketFactory sf = new TolerantHttpHelper(trustStore);

			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			// 15000 ms gives 15 seconds both to connect and to wait between reads of a response.
			HttpConnectionParams.setConnectionTimeout(params, 15000);
			HttpConnectionParams.setSoTimeout(params, 15000);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			// A thread-safe manager lets the returned client serve requests from several threads
			// at once.
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

			client = new DefaultHttpClient(ccm, params);
			// The user agent combines device model, OS release, package name and app version name.
			client.getParams().setParameter(CoreProtocolPNames.USER_AGENT,
					"demoapp (Android " + Build.MODEL + "; OS " + Build.VERSION.RELEASE + "; " + ShareApplication.instance.getPackageName() + ";" + ShareApplication.getVersionName() + ")");
		} catch (Exception e) {
			// The fallback uses the library's default scheme registry and sets neither the HTTP
			// version nor the UTF-8 content charset.
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, 15000);
			HttpConnectionParams.setSoTimeout(params, 15000);
			client = new DefaultHttpClient(params);
			client.getParams().setParameter(CoreProtocolPNames.USER_AGENT,
					"demoapp (Android " + Build.MODEL + "; OS " + Build.VERSION.RELEASE + "; " + ShareApplication.instance.getPackageName() + ";" + ShareApplication.getVersionName() + ")");
			return client;
		}

		return client;
	}

	/**
	 * 提交表单方式post一个url
	 * 
	 * @param url
	 *            要post到的url
	 * @param pairs
	 *            表单参数列表
	 * @return post成功返回的String
	 * @throws Exception 操作失败则抛出异常
	 */
	public static String postForm(String url, List<NameValuePair> pairs) throws Exception {
		// The four shared parameters are appended to the caller's own list, so posting the same
		// list twice sends each of them twice.
		pairs.add(new BasicNameValuePair("uid", PrefsHelper.getString("p_user_setting")));
		pairs.add(new BasicNameValuePair("platform", "a"));
		pairs.add(new BasicNameValuePair("mobile", Build.MODEL));
		pairs.add(new BasicNameValuePair("pid", ChannelConfig.pid));
		HttpClient client = createHttpClient();
		HttpPost post = new HttpPost(url);
		// With debug on, every pair must be a BasicNameValuePair or the cast throws; the log
		// appends unencoded name=value pairs to the URL, e.g.
		// ".../dbms2.php&action=local_tip&uid=...".
		if(ShareApplication.debug){
			String logUrl = url;
			for (NameValuePair nameValuePair : pairs) {
				BasicNameValuePair pair = (BasicNameValuePair) nameValuePair;
				logUrl += "&" + pair.getName() +"=" +pair.getValue();
			}
			System.out.println(logUrl);
		}
		post.setEntity(new UrlEncodedFormEntity(pairs, "utf-8"));
		// The status code is not checked, so the body of an error response is returned like any
		// other.
		HttpResponse response = client.execute(post);
		String result = EntityUtils.toString(response.getEntity(), "utf-8");
		// Every ASCII apostrophe in the body becomes the typographic ’, so it's comes back as
		// it’s.
		result = result.replaceAll("'", "’");
		if (result != null && !result.startsWith("{")) {
			result.startsWith("[");
		}
		return result;
	}
}
