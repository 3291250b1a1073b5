// Stand-in for the game's data server and the maker's web hosts (update check, network mode, tracking,
// the internet check). Not the real servers: a small HTTP server on the JDK's com.sun.net.httpserver that
// answers GET and POST from a folder DIR.
//   java stubs/server/dataserver/DataServer.java PORT DIR
// A path naming a folder of DIR answers that folder as a data pack: 4 bytes big-endian n, n bytes of
// pack.info (one line per file: folder|file name|file size|CRC-32|zip name|zip size|pack offset, the folder
// Windows style such as .\data\video), then each file zipped on its own, back to back. A path naming a
// file answers the file. A Range header gets 206 and that range; anything else 404. Requests sent to it
// as a proxy (http.proxyHost/http.proxyPort) are answered by their URI's path alone.
//   java stubs/server/dataserver/DataServer.java PORT DIR TLSPORT
// also takes HTTPS to the maker's update check host as a proxy on TLSPORT (https.proxyHost/https.proxyPort):
// it answers CONNECT, ends TLS with a certificate made for that host with the JDK's keytool, and hands the
// requests on to PORT. A client trusts that certificate through tls() or the key store it prints.
package dataserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class DataServer
{
	static final String HTTPS_HOST = "confirmation.vendor.example";
	private static File keyStore;
	private static SSLContext tls;
	/** The CONNECTs answered so far, so that a run sees what went over HTTPS. */
	public static volatile int tunnels;

	public static void main(String[] args) throws Exception
	{
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("dataserver: serving " + args[1] + " on port " + args[0]);
		if (args.length > 2)
		{
			startTls(Integer.parseInt(args[2]), Integer.parseInt(args[0]));
			System.out.println("dataserver: HTTPS for " + HTTPS_HOST + " through port " + args[2] + ", key store "
					+ keyStore + " (PKCS12, password dataserver)");
		}
	}

	public static HttpServer start(int port, File dir) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ex -> answer(ex, dir));
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "dataserver");
			t.setDaemon(true);
			return t;
		}));
		server.start();
		return server;
	}

	/** A key and certificate for HTTPS_HOST, made once with the JDK's keytool; the context also trusts it. */
	public static synchronized SSLContext tls() throws Exception
	{
		if (tls == null)
		{
			keyStore = File.createTempFile("dataserver", ".p12");
			keyStore.delete();
			keyStore.deleteOnExit();
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-keyalg", "EC", "-alias", "host", "-dname", "CN=" + HTTPS_HOST, "-ext", "SAN=dns:" + HTTPS_HOST,
					"-validity", "2", "-keystore", keyStore.getPath(), "-storepass", "dataserver").inheritIO().start();
			if (keytool.waitFor() != 0)
				throw new IOException("keytool failed");
			char[] password = "dataserver".toCharArray();
			KeyStore keys = KeyStore.getInstance(keyStore, password);
			KeyManagerFactory km = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
			km.init(keys, password);
			TrustManagerFactory tm = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
			tm.init(keys);
			tls = SSLContext.getInstance("TLS", "SunJSSE");
			tls.init(km.getKeyManagers(), tm.getTrustManagers(), null);
		}
		return tls;
	}

	/** The HTTPS proxy on 127.0.0.1:port, handing what it decrypts on to the plain server on plainPort. */
	public static ServerSocket startTls(int port, int plainPort) throws Exception
	{
		SSLContext context = tls();
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		daemon(() -> {
			while (true)
			{
				Socket client = server.accept();
				daemon(() -> tunnel(client, context, plainPort));
			}
		});
		return server;
	}

	static void tunnel(Socket client, SSLContext context, int plainPort) throws IOException
	{
		InputStream in = client.getInputStream();
		StringBuilder head = new StringBuilder();
		while (head.indexOf("\r\n\r\n") < 0)
		{
			int b = in.read();
			if (b < 0)
			{
				client.close();
				return;
			}
			head.append((char) b);
		}
		System.out.println("dataserver: " + head.substring(0, head.indexOf("\r\n")));
		client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
		tunnels++;
		Socket secure = context.getSocketFactory().createSocket(client, null, true);
		Socket plain = new Socket("127.0.0.1", plainPort);
		daemon(() -> {
			try (plain)
			{
				secure.getInputStream().transferTo(plain.getOutputStream());
			}
		});
		try (secure)
		{
			plain.getInputStream().transferTo(secure.getOutputStream());
		}
	}

	interface Job
	{
		void run() throws Exception;
	}

	static void daemon(Job job)
	{
		Thread t = new Thread(() -> {
			try
			{
				job.run();
			}
			catch (Exception e)
			{
				// a closed server or connection ends its thread
			}
		}, "dataserver");
		t.setDaemon(true);
		t.start();
	}

	static void answer(HttpExchange ex, File dir) throws IOException
	{
		ex.getRequestBody().readAllBytes();
		File f = new File(dir, ex.getRequestURI().getPath());
		byte[] body = f.isDirectory() ? pack(f.toPath()) : f.isFile() ? Files.readAllBytes(f.toPath()) : null;
		String range = ex.getRequestHeaders().getFirst("Range");
		System.out.println("dataserver: " + ex.getRequestMethod() + " " + ex.getRequestURI()
				+ (range != null ? " " + range : "") + (body == null ? " 404" : ""));
		if (body == null)
		{
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		int code = 200, from = 0, to = body.length;
		if (range != null && range.startsWith("bytes="))
		{
			String[] r = range.substring(6).split("-", 2);
			from = Integer.parseInt(r[0].trim());
			if (!r[1].trim().isEmpty())
				to = Math.min(Integer.parseInt(r[1].trim()) + 1, body.length);
			code = from < to ? 206 : 416;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (to - 1) + "/" + body.length);
		}
		ex.sendResponseHeaders(code, from < to ? to - from : -1);
		try (OutputStream out = ex.getResponseBody())
		{
			if (from < to)
				out.write(body, from, to - from);
		}
	}

	public static byte[] pack(Path folder) throws IOException
	{
		List<Path> files;
		try (Stream<Path> s = Files.walk(folder))
		{
			files = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
		}
		StringBuilder info = new StringBuilder();
		ByteArrayOutputStream zips = new ByteArrayOutputStream();
		for (Path p : files)
		{
			byte[] data = Files.readAllBytes(p);
			String name = p.getFileName().toString();
			String rel = folder.relativize(p.getParent()).toString().replace('/', '\\');
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			try (ZipOutputStream z = new ZipOutputStream(zip))
			{
				z.putNextEntry(new ZipEntry(name));
				z.write(data);
			}
			CRC32 crc = new CRC32();
			crc.update(data);
			info.append(rel.isEmpty() ? "." : ".\\" + rel).append('|').append(name).append('|').append(data.length)
					.append('|').append(crc.getValue()).append('|').append(name).append(".zip|").append(zip.size())
					.append('|').append(zips.size()).append("\r\n");
			zip.writeTo(zips);
		}
		byte[] infoBytes = info.toString().getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(infoBytes.length);
		d.write(infoBytes);
		zips.writeTo(d);
		return out.toByteArray();
	}
}
