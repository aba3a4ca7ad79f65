// Stand-in for the game's server (outside code, not part of the game): a small HTTP server on
// 127.0.0.1 that answers the game's binary requests 1, 2 (register, login), 501-504 (gifts) and
// 601 (notice link) in the layouts NetworkRequest, TypedBlock, ChargeMessage and PersistentData
// read. It keeps its accounts in memory and records every request it gets, for tests.
// Run: java -cp <classes> GameServer [port [gatewayPort]]   (defaults 8183 and 8080)
// The gateway port answers ProxyLoader's gateway form (a plain request to Gateway-URL carrying
// the game server's host in X-Online-Host) the same way, from the same accounts.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in game server. In a test: {@code GameServer s = GameServer.start(0);} (0 = any free port,
 * see {@link #port()}), optionally {@code s.listen(0)} for a gateway port, then read
 * {@link #requests}, and {@link #stop()} at the end.
 */
public final class GameServer implements HttpHandler {

    /** One request as received. */
    public static final class Received {
        public int port;              // local port it came in on
        public String method;
        public String path;
        public String onlineHost;     // X-Online-Host header (gateway form), else null
        public int type = -1;         // request type; -1 when not a game request (e.g. a GET)
        public long userId;
        public String password;
        public int minLevel;
        public String version;        // profile.gameVersion
        public String model;          // profile.handsetModel
        public int spend;             // profile.totalSpent
        public int price;             // profile.price
        public String nickname;       // types 1 and 2
        public int bookId = -1;       // types 503 and 504
        public int index = -1;        // type 601
        public int resultCode = -1;   // the code answered
    }

    private static final class Account {
        long id;
        String password;
        int[] quantity = {1, 1, 1};   // per gift, in GIFT_IDS order
        int draws;
    }

    // The gift list. Kind 1 is a gift used with 503; its title decides what the game grants
    // ("银行卡" 200 gold, "超人外衣" the world map). Any other kind is sent by the game as the index
    // of a 601 notice.
    private static final int[] GIFT_IDS = {1, 2, 3};
    private static final String[] GIFT_TITLES = {"银行卡", "超人外衣", "下载礼包"};
    private static final String[] GIFT_TEXTS = {"使用后获得200金。", "使用后前往世界地图。", "使用后打开下载页面。"};
    private static final int[] GIFT_KINDS = {1, 1, 3};
    private static final int[] GIFT_COLOURS = {0xD0A020, 0x2060D0, 0x30A040};

    /** Every request received, oldest first. */
    public final List<Received> requests = Collections.synchronizedList(new ArrayList<Received>());
    private final List<HttpServer> servers = new ArrayList<HttpServer>();
    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private long nextId = 10001;
    private int port = -1;

    /** Starts a server on 127.0.0.1:port (0 = any free port). */
    public static GameServer start(int port) throws IOException {
        GameServer server = new GameServer();
        server.listen(port);
        return server;
    }

    /** Answers on one more port (e.g. the gateway), with the same accounts; returns the port. */
    public synchronized int listen(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this);
        http.start();
        servers.add(http);
        int bound = http.getAddress().getPort();
        if (this.port < 0) {
            this.port = bound;
        }
        return bound;
    }

    /** The first port listened on; download links point at it. */
    public int port() {
        return port;
    }

    public synchronized void stop() {
        for (HttpServer http : servers) {
            http.stop(0);
        }
        servers.clear();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8183;
        int gatewayPort = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        GameServer server = start(port);
        System.out.println("GameServer on 127.0.0.1:" + server.port());
        try {
            System.out.println("GameServer gateway on 127.0.0.1:" + server.listen(gatewayPort));
        } catch (IOException e) {
            System.out.println("GameServer: no gateway on port " + gatewayPort + ": " + e);
        }
    }

    public void handle(HttpExchange exchange) throws IOException {
        Received r = new Received();
        r.port = exchange.getLocalAddress().getPort();
        r.method = exchange.getRequestMethod();
        r.path = exchange.getRequestURI().toString();
        r.onlineHost = exchange.getRequestHeaders().getFirst("X-Online-Host");
        byte[] answer;
        String contentType = "application/octet-stream";
        try {
            byte[] body = readAll(exchange.getRequestBody());
            if ("POST".equals(r.method) && body.length >= 8) {
                synchronized (this) {
                    answer = answer(r, new DataInputStream(new java.io.ByteArrayInputStream(body)));
                }
            } else {
                // The download link of a notice, opened by the game's platformRequest.
                answer = ("download " + r.path + "\n").getBytes("UTF-8");
                contentType = "text/plain; charset=utf-8";
            }
        } catch (Exception e) {
            answer = ("bad request: " + e + "\n").getBytes("UTF-8");
            contentType = "text/plain; charset=utf-8";
        }
        requests.add(r);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    // Reads the common header (NetworkRequest.serialize), then the type's body, and builds the
    // answer: int length of the rest, int type (echoed), int code, UTF message, then the body
    // when the code is 0.
    private byte[] answer(Received r, DataInputStream in) throws IOException {
        in.readInt();
        r.type = in.readInt();
        r.userId = in.readLong();
        r.password = in.readUTF();
        r.minLevel = in.readInt();
        r.version = in.readUTF();
        r.model = in.readUTF();
        r.spend = in.readInt();
        r.price = in.readInt();

        ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(bodyBytes);
        String message = "";
        int code = 0;
        Account account = null;
        switch (r.type) {
            case 1: // register: body UTF nickname; answers long userId
                r.nickname = in.readUTF();
                if (r.nickname.length() == 0 || r.password.length() == 0) {
                    code = 2;
                    message = "昵称和密码不能为空！";
                } else if (accounts.containsKey(r.nickname)) {
                    code = 3;
                    message = "该昵称已被注册！";
                } else {
                    account = new Account();
                    account.id = nextId++;
                    account.password = r.password;
                    accounts.put(r.nickname, account);
                    body.writeLong(account.id);
                }
                break;
            case 2: // login: body UTF nickname; answers long userId
                r.nickname = in.readUTF();
                account = accounts.get(r.nickname);
                if (account == null) {
                    code = 2;
                    message = "帐号不存在！";
                } else if (!account.password.equals(r.password)) {
                    code = 3;
                    message = "密码错误！";
                } else {
                    body.writeLong(account.id);
                }
                break;
            case 501: // gift draw: every other draw wins a "银行卡", added to the account's list
            case 502: // gift list
            case 503: // use a gift: body int bookId; answers int bookId, int quantity left
                if (r.type == 503) {
                    r.bookId = in.readInt();
                }
                account = loggedIn(r);
                if (account == null) {
                    code = 1;
                    message = "请先登录！";
                } else if (r.type == 501) {
                    account.draws++;
                    if (account.draws % 2 == 1) {
                        account.quantity[0]++;
                        body.writeInt(1);
                        writeGift(body, 0);
                    } else {
                        body.writeInt(0);
                    }
                } else if (r.type == 502) {
                    int count = 0;
                    for (int i = 0; i < GIFT_IDS.length; i++) {
                        if (account.quantity[i] > 0) {
                            count++;
                        }
                    }
                    body.writeInt(count);
                    for (int i = 0; i < GIFT_IDS.length; i++) {
                        if (account.quantity[i] > 0) {
                            body.writeInt(GIFT_IDS[i]);
                            body.writeInt(account.quantity[i]);
                            body.writeUTF(GIFT_TITLES[i]);
                            body.writeUTF(GIFT_TEXTS[i]);
                            body.writeInt(GIFT_KINDS[i]);
                        }
                    }
                } else {
                    int i = giftIndex(r.bookId);
                    if (i < 0 || account.quantity[i] <= 0) {
                        code = 2;
                        message = "您没有这个礼品！";
                    } else {
                        account.quantity[i]--;
                        body.writeInt(GIFT_IDS[i]);
                        body.writeInt(account.quantity[i]);
                    }
                }
                break;
            case 504: // gift detail: body int bookId; answers the gift with its PNG cover last
                r.bookId = in.readInt();
                int gift = giftIndex(r.bookId);
                if (gift < 0) {
                    code = 2;
                    message = "没有这个礼品！";
                } else {
                    writeGift(body, gift);
                }
                break;
            case 601: // notice: body int index; answers int index, UTF (unused), UTF text, UTF link
                r.index = in.readInt();
                body.writeInt(r.index);
                body.writeUTF("");
                body.writeUTF("下载页面 " + r.index);
                body.writeUTF("http://127.0.0.1:" + port + "/download?id=" + r.index);
                break;
            default:
                code = 9;
                message = "unknown request " + r.type;
        }
        r.resultCode = code;

        ByteArrayOutputStream restBytes = new ByteArrayOutputStream();
        DataOutputStream rest = new DataOutputStream(restBytes);
        rest.writeInt(r.type);
        rest.writeInt(code);
        rest.writeUTF(message);
        if (code == 0) {
            rest.write(bodyBytes.toByteArray());
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(all);
        out.writeInt(restBytes.size());
        out.write(restBytes.toByteArray());
        return all.toByteArray();
    }

    // The account the request's userId and password name, or null.
    private Account loggedIn(Received r) {
        for (Account a : accounts.values()) {
            if (a.id == r.userId && a.password.equals(r.password)) {
                return a;
            }
        }
        return null;
    }

    private static int giftIndex(int bookId) {
        for (int i = 0; i < GIFT_IDS.length; i++) {
            if (GIFT_IDS[i] == bookId) {
                return i;
            }
        }
        return -1;
    }

    // TypedBlock's single-gift layout: id, title, text, kind, image length, PNG bytes.
    private static void writeGift(DataOutputStream out, int i) throws IOException {
        byte[] png = png(32, 32, GIFT_COLOURS[i]);
        out.writeInt(GIFT_IDS[i]);
        out.writeUTF(GIFT_TITLES[i]);
        out.writeUTF(GIFT_TEXTS[i]);
        out.writeInt(GIFT_KINDS[i]);
        out.writeInt(png.length);
        out.write(png);
    }

    /** A valid PNG of one colour (8-bit RGB). */
    public static byte[] png(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        DeflaterOutputStream deflate = new DeflaterOutputStream(pixels);
        for (int y = 0; y < height; y++) {
            deflate.write(0); // filter: none
            for (int x = 0; x < width; x++) {
                deflate.write(rgb >> 16);
                deflate.write(rgb >> 8);
                deflate.write(rgb);
            }
        }
        deflate.close();
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(width);
        h.writeInt(height);
        h.write(new byte[] {8, 2, 0, 0, 0});
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return file.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes("US-ASCII");
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
