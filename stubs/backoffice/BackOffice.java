/*
 * Stand-in for the back office the app talks to over HTTP, which can't be had here: one small JDK
 * HTTP server. Run it alone with "java stubs/backoffice/BackOffice.java PORT [DATA_DIR]", or start
 * it in-process. Accounts come from accounts.txt beside this file. It answers the commands as the
 * app reads them ({"command":…,"result":…}), stores device information, coordinates and uploads
 * (HEAD gives the stored length and Content-MD5, PUT with Content-Range writes the chunk at its
 * offset), records e-mailed batches and links in an outbox file (no mail is sent), delivers queued
 * messages until they are cleared, and issues Twilio capability tokens and conferences. Tests can
 * have given requests answered with an error or left without a body, as a failing network does.
 */
package backoffice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class BackOffice {

    /** One line of accounts.txt. */
    public static class Account {
        public String key, login, password, host, twilioPhoneNumber, expertPhoneNumber, multipointContacts;
        public int port;
        public boolean offlineWhiteboard;
        public final Map<String, String> device = new ConcurrentHashMap<>();
        public final List<String> coords = new CopyOnWriteArrayList<>();
        public final Map<Integer, String> messages = new ConcurrentHashMap<>();
    }

    private final HttpServer mServer;
    private final File mDataDir;
    private final Map<String, Account> mAccounts = new LinkedHashMap<>();
    private final AtomicInteger mNextMessage = new AtomicInteger(1);
    private final SecureRandom mRandom = new SecureRandom();
    /** Every request, as "METHOD /path?query", followed by its Content-Range when it has one. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Conference name to its participants. */
    public final Map<String, List<String>> conferences = new ConcurrentHashMap<>();
    /** Validation code last sent to each caller. */
    public final Map<String, String> validationCodes = new ConcurrentHashMap<>();
    /** Requests to fail with a 500, as "METHOD cmd" to how many times. */
    public final Map<String, Integer> failures = new ConcurrentHashMap<>();
    /** Requests, as "METHOD cmd", whose next answer stops after its headers. */
    public final Set<String> stalls = ConcurrentHashMap.newKeySet();

    public BackOffice(int port, File accounts, File dataDir) throws IOException {
        mDataDir = dataDir;
        mDataDir.mkdirs();
        for (String line : Files.readAllLines(accounts.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#"))
                continue;
            String[] f = line.split("\\|", -1);
            Account a = new Account();
            a.key = f[0].trim();
            a.login = f[1].trim();
            a.password = f[2].trim();
            a.host = f[3].trim();
            a.port = Integer.parseInt(f[4].trim());
            a.twilioPhoneNumber = f[5].trim();
            a.expertPhoneNumber = f[6].trim();
            a.multipointContacts = f[7].trim();
            a.offlineWhiteboard = Boolean.parseBoolean(f[8].trim());
            mAccounts.put(a.key, a);
            mAccounts.put(a.login, a);
        }
        mServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    /** The endpoint the app's preference_endpoint points at. */
    public String endpoint() {
        return "http://localhost:" + port() + "/backoffice";
    }

    public void stop() {
        mServer.stop(0);
    }

    public Account account(String user) {
        return mAccounts.get(user);
    }

    /** Queues a "display" (with a URL) or "coords" message for the user; returns its id. */
    public int queueMessage(String user, String type, String url) {
        int id = mNextMessage.getAndIncrement();
        account(user).messages.put(id, type + (url == null ? "" : " " + url));
        return id;
    }

    public File outbox() {
        return new File(mDataDir, "outbox.txt");
    }

    public File uploaded(String user, String batch, String filename) {
        return new File(mDataDir, "uploads/" + account(user).login + "/" + batch + "/" + filename);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query) + (range == null ? "" : " " + range));
        Map<String, List<String>> params = parse(query);
        String key = exchange.getRequestMethod() + " " + first(params, "cmd");
        Integer failing = failures.computeIfPresent(key, (k, n) -> n - 1);
        if (failing != null && failing >= 0) {
            send(exchange, 500, "Failure");
            return;
        }
        if (stalls.remove(key)) {
            // The body never comes: the app's read times out
            exchange.sendResponseHeaders(200, 100);
            try {
                Thread.sleep(6000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.close();
            return;
        }
        try {
            if (path.endsWith("/twilio/token")) {
                token(exchange, params);
            } else if (path.endsWith("/twilio/conference")) {
                conference(exchange, params);
            } else {
                command(exchange, params);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, e.toString());
        }
    }

    private void command(HttpExchange exchange, Map<String, List<String>> params) throws IOException {
        String cmd = first(params, "cmd");
        String user = first(params, "user");
        Account account = user == null ? null : mAccounts.get(user);
        StringBuilder json = new StringBuilder("{\"command\":").append(quote(cmd));
        if (cmd == null) {
            send(exchange, 400, "no command");
            return;
        }
        if (cmd.equals("none")) {
            json.append(",\"result\":1");
        } else if (account == null) {
            json.append(",\"result\":0,\"error\":").append(quote("Unknown user " + user));
        } else if (cmd.equals("login")) {
            String base = "http://localhost:" + port() + "/backoffice";
            json.append(",\"result\":1,\"login\":").append(quote(account.login))
                .append(",\"password\":").append(quote(account.password))
                .append(",\"server_host\":").append(quote(account.host))
                .append(",\"server_port\":").append(account.port)
                .append(",\"endpoint\":").append(quote(base))
                .append(",\"upload_url\":").append(quote(base + "/upload"))
                .append(",\"twilio_url\":").append(quote(base + "/twilio/token"))
                .append(",\"twilio_conference_url\":").append(quote(base + "/twilio/conference"))
                .append(",\"interval_endpoint\":1000")
                .append(",\"offline_use_whiteboard\":").append(account.offlineWhiteboard)
                .append(",\"twilio_phone_number\":").append(quote(account.twilioPhoneNumber))
                .append(",\"expert_phone_number\":").append(quote(account.expertPhoneNumber))
                .append(",\"multipoint_contacts\":[");
            String[] contacts = account.multipointContacts.isEmpty() ? new String[0] : account.multipointContacts.split(",");
            for (int i = 0; i < contacts.length; i++)
                json.append(i > 0 ? "," : "").append(quote(contacts[i].trim()));
            json.append("]");
        } else if (cmd.equals("device")) {
            for (Map.Entry<String, List<String>> e : params.entrySet())
                if (!e.getKey().equals("cmd") && !e.getKey().equals("user"))
                    account.device.put(e.getKey(), e.getValue().get(0));
            json.append(",\"result\":1");
        } else if (cmd.equals("coords")) {
            account.coords.add(first(params, "lat") + "," + first(params, "long"));
            json.append(",\"result\":1");
        } else if (cmd.equals("clear")) {
            account.messages.remove(Integer.parseInt(first(params, "message")));
            json.append(",\"result\":1");
        } else if (cmd.equals("email_rtmp_link")) {
            appendOutbox("rtmp_link user=" + account.login + " emails=" + emails(params));
            json.append(",\"result\":1");
        } else if (cmd.equals("upload")) {
            upload(exchange, account, params);
            return;
        } else if (cmd.equals("email_batch")) {
            String batch = first(params, "batch");
            String[] files = new File(mDataDir, "uploads/" + account.login + "/" + batch).list();
            appendOutbox("batch=" + batch + " user=" + account.login + " emails=" + emails(params)
                + " files=" + (files == null ? "" : String.join(",", files)));
            json.append(",\"result\":1");
        } else {
            json.append(",\"result\":0,\"error\":").append(quote("Unknown command " + cmd));
        }
        if (account != null && !account.messages.isEmpty()) {
            json.append(",\"messages\":[");
            boolean firstMessage = true;
            for (Map.Entry<Integer, String> m : account.messages.entrySet()) {
                String[] typeUrl = m.getValue().split(" ", 2);
                json.append(firstMessage ? "" : ",").append("{\"id\":").append(m.getKey())
                    .append(",\"type\":").append(quote(typeUrl[0]));
                if (typeUrl.length > 1)
                    json.append(",\"url\":").append(quote(typeUrl[1]));
                json.append("}");
                firstMessage = false;
            }
            json.append("]");
        }
        send(exchange, 200, json.append("}").toString());
    }

    private void upload(HttpExchange exchange, Account account, Map<String, List<String>> params) throws IOException {
        File file = new File(mDataDir, "uploads/" + account.login + "/" + first(params, "batch") + "/" + new File(first(params, "filename")).getName());
        file.getParentFile().mkdirs();
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(file.exists() ? file.length() : 0));
            if (file.exists())
                exchange.getResponseHeaders().set("Content-MD5", md5(file));
            exchange.sendResponseHeaders(file.exists() ? 200 : 404, -1);
            exchange.close();
            return;
        }
        // "bytes FIRST-LAST/TOTAL"
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        long offset = Long.parseLong(range.substring(6, range.indexOf('-')));
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.seek(offset);
            out.write(body);
        }
        send(exchange, 200, "{\"command\":\"upload\",\"result\":1,\"md5\":" + quote(md5(file)) + "}");
    }

    private void token(HttpExchange exchange, Map<String, List<String>> params) throws IOException {
        String caller = first(params, "caller");
        if (caller == null) {
            send(exchange, 400, "no caller");
            return;
        }
        String token = "expires=" + (System.currentTimeMillis() / 1000 + 3600) + ";scope=incoming,outgoing";
        if ("1".equals(first(params, "askValidationCode"))) {
            String code = String.valueOf(100000 + mRandom.nextInt(900000));
            validationCodes.put(caller, code);
            token += "#" + code;
        }
        send(exchange, 200, token);
    }

    private void conference(HttpExchange exchange, Map<String, List<String>> params) throws IOException {
        String name = first(params, "conferenceName");
        List<String> participants = params.get("participants[]");
        if (participants != null) {
            conferences.put(name, new ArrayList<>(participants));
            send(exchange, 200, "1");
        } else {
            send(exchange, 200, conferences.containsKey(name) ? "1" : "0");
        }
    }

    private synchronized void appendOutbox(String line) throws IOException {
        try (FileWriter writer = new FileWriter(outbox(), true)) {
            writer.write(line + "\n");
        }
    }

    private static String emails(Map<String, List<String>> params) {
        List<String> emails = new ArrayList<>();
        if (params.containsKey("email"))
            emails.addAll(params.get("email"));
        if (params.containsKey("emails[]"))
            emails.addAll(params.get("emails[]"));
        return String.join(",", emails);
    }

    private static Map<String, List<String>> parse(String query) {
        Map<String, List<String>> params = new LinkedHashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.isEmpty())
                    continue;
                String[] kv = pair.split("=", 2);
                String key = URLDecoder.decode(kv[0], StandardCharsets.UTF_8);
                String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
                params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
        }
        return params;
    }

    private static String first(Map<String, List<String>> params, String key) {
        List<String> values = params.get(key);
        return values == null ? null : values.get(0);
    }

    private static String md5(File file) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String quote(String s) {
        if (s == null)
            return "null";
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        File data = args.length > 1 ? new File(args[1]) : Files.createTempDirectory("backoffice").toFile();
        BackOffice backOffice = new BackOffice(port, new File("stubs/backoffice/accounts.txt"), data);
        System.out.println("Back office on " + backOffice.endpoint() + ", data in " + data);
    }
}
