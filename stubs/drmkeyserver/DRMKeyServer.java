/*
 * A local HTTP server that keeps one random 16-byte key per path in memory only, so a restarted
 * server hands out new keys. getKey is synchronized because a test may call it directly while the
 * server thread answers requests.
 */
package drmkeyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the DRM key servers (Verimatrix, EZDRM, BuyDRM), which can't be reached here: a small HTTP server on this
 * machine that hands out one AES-128 key per requested path (made on the first request, the same one after) with a
 * Location header pointing back at the key. Run it with "java drmkeyserver.DRMKeyServer [port]"; it answers on localhost
 * only. The DRM modules name their key server through hidden strings, so a test hands its address to the request code.
 */
public class DRMKeyServer implements HttpHandler
{
	private HttpServer server = null;
	private Map<String, byte[]> keys = new HashMap<String, byte[]>();
	private SecureRandom random = new SecureRandom();

	public DRMKeyServer(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	public synchronized byte[] getKey(String resource)
	{
		byte[] key = keys.get(resource);
		if (key == null)
		{
			key = new byte[16];
			random.nextBytes(key);
			keys.put(resource, key);
		}
		return key;
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		byte[] key = getKey(path);
		exchange.getResponseHeaders().add("Location", "http://localhost:" + getPort() + path);
		exchange.sendResponseHeaders(200, key.length);
		OutputStream out = exchange.getResponseBody();
		out.write(key);
		out.close();
	}

	public static void main(String[] args) throws IOException
	{
		DRMKeyServer server = new DRMKeyServer(args.length > 0 ? Integer.parseInt(args[0]) : 8120);
		System.out.println("DRM key server on port " + server.getPort());
	}
}
