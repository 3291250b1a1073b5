// Stand-in for the game's data server and the maker's web hosts (update check, network mode, tracking,
// the internet check). Not the real servers: a small HTTP server on the JDK's com.sun.net.httpserver that
// answers GET and POST from a folder DIR.
//   java stubs/server/dataserver/DataServer.java PORT DIR
// A path naming a folder of DIR answers that folder as a data pack: 4 bytes big-endian n, n bytes of
// pack.info (one line per file: folder|file name|file size|CRC-32|zip name|zip size|pack offset, the folder
// Windows style such as .\data\video), then each file zipped on its own, back to back. A path naming a
// file answers the file. A Range header gets 206 and that range; anything else 404. Requests sent to it
// as a proxy (http.proxyHost/http.proxyPort) are answered by their URI's path alone.
package dataserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DataServer
{
	public static void main(String[] args) throws IOException
	{
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("dataserver: serving " + args[1] + " on port " + args[0]);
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
