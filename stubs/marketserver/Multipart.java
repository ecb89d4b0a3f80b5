// Market server stand-in: splits a multipart/form-data body (the app's sound upload) into its parts.
package marketserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Multipart {

	static final class Part {
		final String name, filename, type;
		final byte[] data;

		Part(String name, String filename, String type, byte[] data) {
			this.name = name;
			this.filename = filename;
			this.type = type;
			this.data = data;
		}
	}

	private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?");

	private Multipart() {
	}

	/** The parts of the body; throws IllegalArgumentException when it is not well-formed multipart. */
	static List<Part> parse(String contentType, byte[] body) {
		Matcher m = BOUNDARY.matcher(contentType == null ? "" : contentType);
		if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/") || !m.find()) {
			throw new IllegalArgumentException("not multipart");
		}
		byte[] delim = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		List<Part> parts = new ArrayList<>();
		// The first delimiter may start the body without a leading CRLF.
		int pos = startsWith(body, 0, Arrays.copyOfRange(delim, 2, delim.length)) ? -2 : indexOf(body, delim, 0);
		while (pos != -1) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') return parts;
			int headersStart = indexOf(body, new byte[] {'\r', '\n'}, start) + 2;
			int headersEnd = indexOf(body, new byte[] {'\r', '\n', '\r', '\n'}, headersStart);
			int next = headersEnd < 0 ? -1 : indexOf(body, delim, headersEnd + 4);
			if (headersStart < 2 || next < 0) break;
			String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
			parts.add(new Part(param(headers, "name"), param(headers, "filename"), header(headers, "content-type"),
					Arrays.copyOfRange(body, headersEnd + 4, next)));
			pos = next;
		}
		throw new IllegalArgumentException("unterminated multipart body");
	}

	private static String param(String headers, String key) {
		Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + key + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : "";
	}

	private static String header(String headers, String key) {
		for (String line : headers.split("\r\n")) {
			int i = line.indexOf(':');
			if (i > 0 && line.substring(0, i).trim().equalsIgnoreCase(key)) return line.substring(i + 1).trim();
		}
		return "";
	}

	private static boolean startsWith(byte[] a, int from, byte[] b) {
		if (from + b.length > a.length) return false;
		for (int i = 0; i < b.length; i++) {
			if (a[from + i] != b[i]) return false;
		}
		return true;
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		for (int i = Math.max(0, from); i + b.length <= a.length; i++) {
			if (startsWith(a, i, b)) return i;
		}
		return -1;
	}
}
