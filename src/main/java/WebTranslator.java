import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Перевод через онлайн-сервис
 */
public class WebTranslator {

	public WebTranslator() {}

	public static String translate(String sourceText,
			String fromLang, String toLang) {
		// An empty string is returned on any failure: a non-OK response, an IOException, or a
		// reply without a translatedText key.
		String translatedText = "";
		String serverResponse = "";
		HttpConnection conn = null;
		DataInputStream dis = null;
		try {
			conn = (HttpConnection)Connector.open(
					"http://ajax.googleapis.com/ajax/services/"
					+ "language/translate?v=1.0&langpair=" + fromLang + "%7C" + toLang + "&q="
					+ Util.urlEncode(sourceText));
			conn.setRequestMethod(HttpConnection.GET);
			conn.setRequestProperty("User-Agent", "Uz Orginal Translator");
			int rc = conn.getResponseCode();
			if (rc == HttpConnection.HTTP_OK) {
				dis = conn.openDataInputStream();
				// When the server gives a length, the body is read in full, in as many parts as it
				// arrives in, into a buffer of exactly that size; otherwise it is read byte by byte
				// until end of stream.
				int length = (int)conn.getLength();
				if (length != -1) {
					byte[] servletData = new byte[length];
					dis.readFully(servletData);
					serverResponse = Util.decodeBytes(servletData);
				}
				else {
					int chr;
					ByteArrayOutputStream bStrm = new ByteArrayOutputStream();
					while ((chr = dis.read()) != -1) {
						bStrm.write(chr);
					}
					serverResponse = Util.decodeBytes(bStrm.toByteArray());
					bStrm.close();
				}
			}
			// Вырезаем значение translatedText из ответа сервиса
			if(serverResponse.indexOf("translatedText") != -1) {
				// The position is narrowed to a short, so a reply longer than 32767 characters
				// would give a wrong offset.
				short keyPos = (short)serverResponse.indexOf("edText");
				// The value starts 3 characters after "edText", skipping the quote, colon and
				// opening quote, and ends one character before the next '}', dropping the closing
				// quote; for {"translatedText":"salom"} this yields salom.
				translatedText =	serverResponse.substring(
						keyPos + "edText".length() + 3, serverResponse.indexOf("}", keyPos) - 1);
			}
		} catch(IOException e) {
			System.out.println("GAPI_TT:" + e.getMessage());
			translatedText = "";
		} finally {
			// Stream and connection are closed separately so a failure closing one still lets the
			// other close.
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException e) {
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return translatedText;
	}

	public WebTranslator(StringValue source, int offsetIndex, int callsCount) {
		this.source = source;
		this.offset = offsetIndex;
		this.count = callsCount;
	}
	public StringValue source;
	public int offset, count;
}
