// Stand-in for uiserver/nst.ui.jar, NTA's UI server: listens on 127.0.0.1 at the port it is given,
// prints each command that it is sent, and ends on "server close".
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class UIServerStub {
	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
		while (true) {
			ByteArrayOutputStream command = new ByteArrayOutputStream();
			try (Socket socket = server.accept()) {
				InputStream in = socket.getInputStream();
				for (int b = in.read(); b != -1; b = in.read()) {
					command.write(b);
				}
			}
			String text = command.toString("UTF-8").trim();
			System.out.println(text);
			if (text.equals("server close")) {
				server.close();
				return;
			}
		}
	}
}
