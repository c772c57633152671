/*
 * Stand-in for the HTTPDNS service that the library asks (https://dns-service.example:443/multi_dns_resolve).
 * It serves TLS with the certificate in stubs/service/dns-service.p12 (for dns-service.example and
 * 127.0.0.1), which the tests' JVM trusts through javax.net.ssl.trustStore. It resolves each name in
 * "host" with InetAddress (so through the hosts file that -Djdk.net.hosts.file names) and answers with
 * the ttl it was started with. Tests start it in-process;
 * by itself: java -Djdk.net.hosts.file=stubs/hosts stubs/service/dnsservice/DnsService.java [ttl]
 */
package dnsservice;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DnsService {
	public static final String ADDRESS = "127.0.0.1";
	public static final int PORT = 443;
	/** Every query string received, oldest first. */
	public final List<String> queries = new CopyOnWriteArrayList<String>();
	private final HttpsServer server;

	private DnsService(int ttl) throws IOException, GeneralSecurityException {
		char[] password = "dnsservice".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("stubs/service/dns-service.p12")) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(ADDRESS, PORT), 50);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/multi_dns_resolve", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			System.out.println("DnsService query: " + query);
			queries.add(query);
			String rand = "-1";
			String spdy = "0";
			String[] hosts = {};
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				if (kv[0].equals("host")) hosts = kv[1].split(",");
				if (kv[0].equals("rand")) rand = String.valueOf(Integer.parseInt(kv[1]));
				if (kv[0].equals("test") && kv[1].equals("1")) spdy = "1";
			}
			StringBuilder dns = new StringBuilder();
			for (String host : hosts) {
				StringBuilder ips = new StringBuilder();
				try {
					for (InetAddress address : InetAddress.getAllByName(host)) {
						ips.append(ips.length() > 0 ? "," : "").append("{\"ip\":\"").append(address.getHostAddress())
								.append("\",\"spdy\":").append(spdy).append('}');
					}
				} catch (UnknownHostException e) {
					// an unknown name is answered with no ip
				}
				dns.append(dns.length() > 0 ? "," : "").append("{\"host\":\"").append(host).append("\",\"ttl\":")
						.append(ttl).append(",\"ips\":[").append(ips).append("]}");
			}
			byte[] body = ("{\"dns\":[" + dns + "],\"server\":{\"rand\":" + rand + ",\"ips\":[{\"ip\":\"" + ADDRESS
					+ "\"}]}}").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	/** Listens on 127.0.0.1:443 and answers every name with this ttl in seconds. */
	public static DnsService start(int ttl) throws IOException, GeneralSecurityException {
		return new DnsService(ttl);
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException, GeneralSecurityException {
		int ttl = args.length > 0 ? Integer.parseInt(args[0]) : 60;
		start(ttl);
		System.out.println("DnsService listening on " + ADDRESS + ":" + PORT + ", ttl " + ttl);
	}
}
