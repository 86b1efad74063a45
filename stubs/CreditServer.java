// Stand-in for the vendor's credit server (credit.vendor.example), which can't be had here.
// It serves /vendor_checkcredit.php?uid=<device id> and answers the balance that its data file holds for that uid,
// or an empty body for a uid that the file doesn't hold. The file is read anew on each request.
// Start: java stubs/CreditServer.java <port> stubs/credits.txt   (listens on 127.0.0.1; port 0 takes a free one)
// The app reaches it through Java's proxy settings: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class CreditServer {

	public static void main(String[] args) throws IOException {
		Path data = Path.of(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/vendor_checkcredit.php", exchange -> {
			String uid = "";
			String query = exchange.getRequestURI().getQuery();
			for (String pair : query == null ? new String[0] : query.split("&"))
				if (pair.startsWith("uid="))
					uid = pair.substring(4);
			String balance = "";
			for (String line : Files.readAllLines(data)) {
				String[] fields = line.trim().split("\\s+");
				if (fields.length == 2 && fields[0].equals(uid))
					balance = fields[1];
			}
			byte[] body = balance.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.out.println("CreditServer listening on port " + server.getAddress().getPort());
	}
}
