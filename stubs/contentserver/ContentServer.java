package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the game's content server: serves the files of one folder over HTTP on this
 * machine, from a Range request's first byte when one is given.
 * Run: java -cp target/classes contentserver.ContentServer FOLDER PORT
 */
public class ContentServer
{
	public static HttpServer start(final File folder, int nPort) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", nPort), 0);
		server.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws IOException
			{
				File file = new File(folder, exchange.getRequestURI().getPath());
				String sRange = exchange.getRequestHeaders().getFirst("Range");
				byte[] cbFile = (file.isFile() ? Files.readAllBytes(file.toPath()) : null);
				// "bytes=N-": from byte N to the end
				int nStart = (sRange == null ? 0 : Integer.parseInt(sRange.substring(6, sRange.indexOf('-'))));
				if (cbFile == null || nStart >= cbFile.length && nStart > 0)
				{
					exchange.sendResponseHeaders(cbFile == null ? 404 : 416, -1);
				}
				else
				{
					int nLength = cbFile.length - nStart;
					if (sRange != null)
					{
						exchange.getResponseHeaders().set("Content-Range", "bytes " + nStart + "-" + (cbFile.length - 1) + "/" + cbFile.length);
					}
					exchange.sendResponseHeaders(sRange == null ? 200 : 206, nLength == 0 ? -1 : nLength);
					OutputStream os = exchange.getResponseBody();
					os.write(cbFile, nStart, nLength);
					os.close();
				}
				exchange.close();
			}
		});
		server.start();
		return server;
	}
	
	public static void main(String[] args) throws IOException
	{
		start(new File(args[0]), Integer.parseInt(args[1]));
	}
}
