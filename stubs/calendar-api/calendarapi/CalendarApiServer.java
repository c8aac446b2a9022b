// Stand-in for the site's calendar API, which can't be had here: a small working server on this
// machine. GET /api/widget/calendar?month=yyyy-MM answers 401 unless the Cookie header equals the
// session it was started with; else a JSON array of every day of the whole weeks (Monday to Sunday)
// that cover the month, each {"date":"yyyy-MM-dd","turnos":[...]} with that day's shifts from a
// tab-separated data file: date, label, acronym, color, desde, hasta, isWork, posicion (an empty
// optional cell is left out).
// Run: java stubs/calendar-api/calendarapi/CalendarApiServer.java PORT SESSION [DATA_FILE]
package calendarapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAdjusters;
import java.util.List;

public class CalendarApiServer {

    public static final String PATH = "/api/widget/calendar";
    private static final String[] FIELDS =
        {"date", "label", "acronym", "color", "desde", "hasta", "isWork", "posicion"};

    public static void main(String[] args) throws IOException {
        Path data = Path.of(args.length > 2 ? args[2] : "stubs/calendar-api/shifts.tsv");
        HttpServer server = start(Integer.parseInt(args[0]), args[1], data);
        System.out.println("Calendar API on http://127.0.0.1:" + server.getAddress().getPort() + PATH);
    }

    /** Starts the server on the loopback address; port 0 takes a free port. */
    public static HttpServer start(int port, String session, Path data) throws IOException {
        HttpServer server = HttpServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, exchange -> {
            try (exchange) {
                handle(exchange, session, data);
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, String session, Path data) throws IOException {
        if (!session.equals(exchange.getRequestHeaders().getFirst("Cookie"))) {
            send(exchange, 401, "");
            return;
        }
        String query = exchange.getRequestURI().getQuery();
        YearMonth month;
        try {
            month = YearMonth.parse(query == null ? "" : query.replaceFirst("^month=", ""));
        } catch (DateTimeParseException e) {
            send(exchange, 400, "");
            return;
        }
        List<String> rows = Files.readAllLines(data, StandardCharsets.UTF_8);
        LocalDate day = month.atDay(1).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        LocalDate last = month.atEndOfMonth().with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY));
        StringBuilder json = new StringBuilder("[");
        for (; !day.isAfter(last); day = day.plusDays(1)) {
            if (json.length() > 1) json.append(',');
            json.append("{\"date\":\"").append(day).append("\",\"turnos\":[");
            boolean first = true;
            for (String row : rows) {
                String[] cells = row.split("\t", -1);
                if (!cells[0].equals(day.toString())) continue;
                json.append(first ? "{" : ",{");
                first = false;
                boolean firstField = true;
                for (int i = 1; i < FIELDS.length && i < cells.length; i++) {
                    if (cells[i].isEmpty()) continue;
                    json.append(firstField ? "" : ",").append('"').append(FIELDS[i]).append("\":");
                    firstField = false;
                    json.append(FIELDS[i].equals("isWork") ? cells[i] : quote(cells[i]));
                }
                json.append('}');
            }
            json.append("]}");
        }
        send(exchange, 200, json.append(']').toString());
    }

    private static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
