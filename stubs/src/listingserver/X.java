package listingserver;

/**
 * Stand-in server helper (part of the listingserver stand-in, not app code): builds one-line XML
 * replies. Null values leave their element out; a line break in text is sent as "&amp;#10;" so
 * that the client's line-joining reader keeps it.
 */
final class X {
	private final StringBuilder b = new StringBuilder();

	/** A reply document: root response in the app's namespace. */
	static X response() {
		return new X().raw("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response xmlns=\"http://www.lorranix.com/sa\">");
	}

	/** A whole reply holding one error. */
	static String error(String message, String statusCode) {
		return response().o("error").e("errorMessage", message).e("statusCode", statusCode).c("error").end();
	}

	/** A whole reply holding one message. */
	static String message(String message) {
		return response().e("message", message).end();
	}

	X o(String tag) {
		b.append('<').append(tag).append('>');
		return this;
	}

	X c(String tag) {
		b.append("</").append(tag).append('>');
		return this;
	}

	X e(String tag, Object value) {
		return value == null ? this : o(tag).t(value.toString()).c(tag);
	}

	X t(String s) {
		for (char ch : s.toCharArray())
			b.append(ch == '&' ? "&amp;" : ch == '<' ? "&lt;" : ch == '>' ? "&gt;" : ch == '\n' ? "&#10;" : String.valueOf(ch));
		return this;
	}

	X raw(String s) {
		b.append(s);
		return this;
	}

	/** Closes the response root. */
	String end() {
		return b.append("</response>").toString();
	}

	@Override
	public String toString() {
		return b.toString();
	}
}
