package com.vallemex.common.util;

import android.content.Context;

import com.vallemex.common.Constants;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/**
 * Builds the Apache HttpClient objects WebClient uses. The session id travels in the
 * x-vallemex-mapi-sid header, as with HttpsUrlConnectionFactory.
 */
public class WebClientFactory {

	static final String SID_HEADER = "x-vallemex-mapi-sid";

	/**
	 * Connect timeout Constants.CONNECTION_TIMEOUT, read timeout Constants.SOCKET_TIMEOUT.
	 */
	public static HttpClient createHttpClient(Context c) {
		return createHttpClient(c, Constants.SOCKET_TIMEOUT);
	}

	/**
	 * Connect timeout Constants.CONNECTION_TIMEOUT, read timeout in milliseconds as given. A
	 * connection is closed once its response has been read.
	 */
	public static HttpClient createHttpClient(Context c, int timeout) {
		RequestConfig config = RequestConfig.custom()
				.setConnectTimeout(Constants.CONNECTION_TIMEOUT)
				.setSocketTimeout(timeout)
				.build();
		return HttpClientBuilder.create()
				.setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
						.register("http", PlainConnectionSocketFactory.INSTANCE).register("https", new TlsSocketFactory()).build()))
				.setDefaultRequestConfig(config)
				.setConnectionReuseStrategy(NoConnectionReuseStrategy.INSTANCE)
				.build();
	}

	public static HttpGet createHttpGet(String url, String sid) {
		HttpGet get = new HttpGet(url);
		get.addHeader(SID_HEADER, sid);
		return get;
	}

	public static HttpPost createHttpPost(String url, String sid) {
		HttpPost post = new HttpPost(url);
		post.addHeader(SID_HEADER, sid);
		return post;
	}

	/**
	 * Sends the parameters form-encoded in UTF-8, with no session id.
	 */
	public static HttpPost createHttpPost(String url, ArrayList<NameValuePair> params) throws UnsupportedEncodingException {
		HttpPost post = new HttpPost(url);
		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		return post;
	}

	public static HttpPost createHttpPost(String url, String sid, ArrayList<NameValuePair> params) throws UnsupportedEncodingException {
		HttpPost post = createHttpPost(url, params);
		post.addHeader(SID_HEADER, sid);
		return post;
	}

	/**
	 * TLS through the platform's default SSL socket factory, with the host name checked by the
	 * handshake. HttpClient's own SSLConnectionSocketFactory needs hostname verifiers that the
	 * platform's older org.apache.http classes shadow.
	 */
	static class TlsSocketFactory implements LayeredConnectionSocketFactory {

		public Socket createSocket(HttpContext context) {
			return new Socket();
		}

		public Socket connectSocket(int timeout, Socket socket, HttpHost host, InetSocketAddress remote,
				InetSocketAddress local, HttpContext context) throws IOException {
			Socket sock = (socket != null) ? socket : createSocket(context);
			if (local != null) sock.bind(local);
			sock.connect(remote, timeout);
			return createLayeredSocket(sock, host.getHostName(), remote.getPort(), context);
		}

		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
			SSLSocket ssl = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(socket, target, port, true);
			SSLParameters params = ssl.getSSLParameters();
			params.setEndpointIdentificationAlgorithm("HTTPS");
			ssl.setSSLParameters(params);
			ssl.startHandshake();
			return ssl;
		}
	}
}
