// A stand-in for a NovaTek Wi-Fi dash camera, as the ProCam app talks to it: a small HTTP server that
// answers the app's "/?custom=1&cmd=N" commands from its own state, with a folder as its SD card.
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import javax.imageio.ImageIO;

public class CameraStandIn {
	// Setting command -> default index (1002 photo size, 2002 movie size, 2003 loop recording,
	// 2005 EV, 2006 motion detection, 2007 audio, 2008 date stamp, 3007 power off).
	private static final Map<Integer, Integer> DEFAULTS = Map.of(1002, 0, 2002, 0, 2003, 1, 2005, 0,
			2006, 0, 2007, 1, 2008, 1, 3007, 0);
	private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
	private static final int OK = 0, FAIL = -1;
	private static final String[] FOLDERS = { "MOVIE", "PHOTO" };

	private final File card;
	private final String host;
	private final int port;
	private final List<String> received = new ArrayList<>();
	private final Map<Integer, Integer> settings = new TreeMap<>(DEFAULTS);
	private boolean recording;
	private int mode = 1;
	private String wifiPassword, date, time;
	private int sequence = 1;
	private ServerSocket server;
	private Thread thread;

	public CameraStandIn(File folder, String host, int port) {
		this.card = folder;
		this.host = host;
		this.port = port;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: java CameraStandIn.java FOLDER [HOST [PORT]]");
			System.exit(2);
		}
		String host = args.length > 1 ? args[1] : "127.0.1.254";
		int port = args.length > 2 ? Integer.parseInt(args[2]) : 80;
		CameraStandIn camera = new CameraStandIn(new File(args[0]), host, port);
		camera.start();
		System.out.println("Camera stand-in (card " + args[0] + ") listening on http://" + host + ":" + port + "/");
		camera.thread.join();
	}

	/** Binds host:port (throws if it cannot) and serves on a daemon thread. */
	public synchronized void start() throws IOException {
		ServerSocket s = new ServerSocket();
		s.setReuseAddress(true);
		try {
			s.bind(new InetSocketAddress(InetAddress.getByName(host), port));
		} catch (IOException e) {
			s.close();
			throw new IOException("camera stand-in cannot listen on " + host + ":" + port + ": " + e, e);
		}
		server = s;
		thread = new Thread(() -> accept(s), "camera-stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void stop() {
		try {
			if (server != null) server.close();
		} catch (IOException e) {
			// already closed
		}
	}

	/** Raw query strings received, oldest first, e.g. "custom=1&cmd=2001&par=1". */
	public List<String> received() { synchronized (received) { return new ArrayList<>(received); } }
	public synchronized boolean recording() { return recording; }
	public synchronized int mode() { return mode; }
	public synchronized Integer setting(int cmd) { return settings.get(cmd); }
	public synchronized String wifiPassword() { return wifiPassword; }
	public synchronized String date() { return date; }
	public synchronized String time() { return time; }

	private void accept(ServerSocket s) {
		while (!s.isClosed()) {
			try {
				Socket socket = s.accept();
				Thread t = new Thread(() -> handle(socket), "camera-stand-in-request");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private void handle(Socket socket) {
		try (socket) {
			socket.setSoTimeout(10000);
			InputStream in = new BufferedInputStream(socket.getInputStream());
			String[] line = readLine(in).split(" ");
			while (!readLine(in).isEmpty()) { } // headers are not needed
			OutputStream out = socket.getOutputStream();
			if (line.length < 2) {
				send(out, 400, "text/plain", "bad request\n".getBytes(), false);
				return;
			}
			boolean head = line[0].equals("HEAD");
			int q = line[1].indexOf('?');
			String path = q < 0 ? line[1] : line[1].substring(0, q);
			String query = q < 0 ? "" : line[1].substring(q + 1);
			Map<String, String> p = new HashMap<>();
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) p.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
			}
			if (!query.isEmpty()) synchronized (received) { received.add(query); }
			if (path.equals("/") && p.containsKey("cmd")) {
				send(out, 200, "text/xml", command(p.get("cmd"), p).getBytes(StandardCharsets.UTF_8), head);
			} else if (path.equals("/cgi-bin/cgi") && "SESSION_STOP".equals(p.get("CMD"))) {
				send(out, 200, "text/plain", "OK\n".getBytes(), head);
			} else {
				File f = cardFile(decode(path));
				if (f == null || !f.isFile()) {
					send(out, 404, "text/plain", "not found\n".getBytes(), head);
					return;
				}
				String n = f.getName().toUpperCase();
				String type = n.endsWith(".JPG") ? "image/jpeg" : n.endsWith(".MOV") ? "video/quicktime"
						: n.endsWith(".MP4") ? "video/mp4" : "application/octet-stream";
				String modified = DateTimeFormatter.RFC_1123_DATE_TIME.format(
						Instant.ofEpochMilli(f.lastModified()).atZone(ZoneOffset.UTC));
				out.write(header(200, type, f.length(), "Last-Modified: " + modified + "\r\n"));
				if (!head) Files.copy(f.toPath(), out);
				out.flush();
			}
		} catch (IOException e) {
			// the client went away; nothing to answer
		}
	}

	private synchronized String command(String cmdText, Map<String, String> p) {
		int cmd;
		try {
			cmd = Integer.parseInt(cmdText);
		} catch (NumberFormatException e) {
			return function(0, FAIL);
		}
		String par = p.get("par"), str = p.get("str");
		boolean cardIn = card.isDirectory();
		switch (cmd) {
			case 3014: {
				StringBuilder sb = new StringBuilder(XML).append("<Function>");
				settings.forEach((c, i) -> sb.append("<Cmd>").append(c).append("</Cmd><Status>").append(i).append("</Status>"));
				return sb.append("</Function>").toString();
			}
			case 3015:
				return cardIn ? list() : function(cmd, FAIL);
			case 3011:
				settings.clear();
				settings.putAll(DEFAULTS);
				return function(cmd, OK);
			case 3024:
				return function(cmd, OK);
			case 3001: {
				Integer m = index(par);
				if (m == null || m > 2 || (recording && m != 1)) return function(cmd, FAIL);
				mode = m;
				return function(cmd, OK);
			}
			case 2001:
				if ("1".equals(par) && cardIn && mode == 1) {
					recording = true;
					return function(cmd, OK);
				}
				if ("0".equals(par)) {
					if (recording && cardIn) write("MOVIE", "MOV", new byte[] { 0, 0, 0, 16, 'f', 't', 'y', 'p', 'q', 't', ' ', ' ', 0, 0, 0, 0 });
					recording = false;
					return function(cmd, OK);
				}
				return function(cmd, FAIL);
			case 1001:
				return function(cmd, cardIn && write("PHOTO", "JPG", jpeg()) ? OK : FAIL);
			case 3010:
				if (!cardIn) return function(cmd, FAIL);
				for (String folder : FOLDERS) {
					File[] files = new File(card, "CARDV/" + folder).listFiles(File::isFile);
					if (files != null) for (File f : files) f.delete();
				}
				return function(cmd, OK);
			case 4003: {
				File f = str == null ? null : cardFile(str.replace('\\', '/').replaceFirst("^A:", ""));
				return function(cmd, f != null && f.isFile() && f.delete() ? OK : FAIL);
			}
			case 3004:
			case 3005:
			case 3006:
				if (str == null || str.isEmpty()) return function(cmd, FAIL);
				if (cmd == 3004) wifiPassword = str;
				else if (cmd == 3005) date = str;
				else time = str;
				return function(cmd, OK);
			default: {
				Integer i = index(par);
				if (!settings.containsKey(cmd) || i == null) return function(cmd, FAIL);
				settings.put(cmd, i);
				return function(cmd, OK);
			}
		}
	}

	private static String function(int cmd, int status) {
		return XML + "<Function><Cmd>" + cmd + "</Cmd><Status>" + status + "</Status></Function>";
	}

	/** The 3015 listing: one ALLFile per file of CARDV/MOVIE and CARDV/PHOTO. */
	private String list() {
		StringBuilder sb = new StringBuilder(XML).append("<LIST>");
		DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
		for (String folder : FOLDERS) {
			File[] files = new File(card, "CARDV/" + folder).listFiles(File::isFile);
			if (files == null) continue;
			Arrays.sort(files);
			for (File f : files) {
				LocalDateTime t = LocalDateTime.ofInstant(Instant.ofEpochMilli(f.lastModified()), ZoneId.systemDefault());
				// FAT-style date and time word, as a camera's file system keeps it
				long timecode = ((long) (t.getYear() - 1980) << 25) | (t.getMonthValue() << 21) | (t.getDayOfMonth() << 16)
						| (t.getHour() << 11) | (t.getMinute() << 5) | (t.getSecond() / 2);
				String name = f.getName().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
				sb.append("<ALLFile><File><NAME>").append(name).append("</NAME><FPATH>A:\\CARDV\\").append(folder)
						.append('\\').append(name).append("</FPATH><SIZE>").append(f.length()).append("</SIZE><TIMECODE>")
						.append(timecode).append("</TIMECODE><TIME>").append(t.format(format))
						.append("</TIME><ATTR>32</ATTR></File></ALLFile>");
			}
		}
		return sb.append("</LIST>").toString();
	}

	/** The file for "CARDV/MOVIE/n" or "CARDV/PHOTO/n" (leading slash allowed), or null. */
	private File cardFile(String path) {
		String[] parts = path.replaceFirst("^/", "").split("/");
		if (parts.length != 3 || !parts[0].equals("CARDV") || !Arrays.asList(FOLDERS).contains(parts[1])
				|| parts[2].isEmpty() || parts[2].equals("..") || !card.isDirectory()) return null;
		return new File(card, "CARDV/" + parts[1] + "/" + parts[2]);
	}

	/** Writes bytes to a new dash-cam style name such as 2026_1213_101500_001.JPG. */
	private boolean write(String folder, String ext, byte[] bytes) {
		File dir = new File(card, "CARDV/" + folder);
		dir.mkdirs();
		String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy_MMdd_HHmmss"));
		File f;
		do {
			f = new File(dir, String.format("%s_%03d.%s", stamp, sequence++ % 1000, ext));
		} while (f.exists());
		try {
			Files.write(f.toPath(), bytes);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static byte[] jpeg() {
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(40, 110, 160));
		g.fillRect(0, 0, 64, 48);
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "jpg", bytes);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	private static Integer index(String par) {
		try {
			int i = Integer.parseInt(par);
			return i < 0 ? null : i;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Percent-decodes leniently: '+' stays '+', and text that is not valid escaping stays raw. */
	private static String decode(String s) {
		try {
			return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) if (b != '\r') line.write(b);
		return line.toString(StandardCharsets.ISO_8859_1);
	}

	private static byte[] header(int code, String type, long length, String extra) {
		String reason = code == 200 ? "OK" : code == 404 ? "Not Found" : "Bad Request";
		return ("HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: " + length
				+ "\r\n" + extra + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
	}

	private static void send(OutputStream out, int code, String type, byte[] body, boolean head) throws IOException {
		out.write(header(code, type, body.length, ""));
		if (!head) out.write(body);
		out.flush();
	}
}
