/*
 * Stand-in for the web translation service that WebTranslator calls (not available here).
 * A small HTTP server on this machine, reached as the MIDlet's HTTP proxy: it answers
 * GET .../ajax/services/language/translate?v=1.0&langpair=FROM%7CTO&q=TEXT with
 * {"responseData": {"translatedText":"..."}, ...}, translating word by word from the small
 * glossary below; unknown words stay as they are.
 * Run: java stubs/TranslateService.java [port]   (default 8089)
 */
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TranslateService {
    static final String[][] GLOSSARY = {
        {"hello", "salom"}, {"world", "dunyo"}, {"game", "o'yin"}, {"start", "boshlash"},
        {"exit", "chiqish"}, {"settings", "sozlamalar"}, {"score", "hisob"}, {"level", "bosqich"},
        {"yes", "ha"}, {"no", "yo'q"}, {"good", "yaxshi"}, {"friend", "do'st"},
    };

    /**
     * Only the en-to-uz and uz-to-en pairs get a glossary; any other pair leaves the map empty and
     * returns the text unchanged with responseStatus 200, whereas the service it imitates answers
     * an unsupported pair with an error status.
     */
    static String translate(String text, String from, String to) {
        Map<String, String> words = new HashMap<>();
        for (String[] pair : GLOSSARY) {
            if (from.equals("en") && to.equals("uz")) {
                words.put(pair[0], pair[1]);
            } else if (from.equals("uz") && to.equals("en")) {
                words.put(pair[1], pair[0]);
            }
        }
        Matcher m = Pattern.compile("[\\p{L}']+").matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(out, Matcher.quoteReplacement(words.getOrDefault(m.group().toLowerCase(), m.group())));
        }
        return m.appendTail(out).toString();
    }

    static String param(String query, String name) {
        for (String part : query.split("&")) {
            if (part.startsWith(name + "=")) {
                return URLDecoder.decode(part.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ajax/services/language/translate", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String[] pair = param(query, "langpair").split("\\|");
            String text = translate(param(query, "q"), pair[0], pair.length > 1 ? pair[1] : "");
            String json = "{\"responseData\": {\"translatedText\":\"" + text.replace("\\", "\\\\").replace("\"", "\\\"")
                + "\"}, \"responseDetails\": null, \"responseStatus\": 200}";
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/javascript; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        System.out.println("TranslateService listening on 127.0.0.1:" + port);
    }
}
