/*
 * Stand-in for the game's backend (not the real server): a small HTTP server on localhost that
 * answers the requests the SDK makes, with paths relative to the manifest's base_url. Billing
 * always answers unpaid. The two images are placeholders drawn here: an orange circle for the
 * floating ball and a green square for the customer-service QR code.
 *
 * Start: java stubs/server/backend/StandInServer.java 18080
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public final class StandInServer implements HttpHandler {

    private static final String OK = "{\"code\":0,\"msg\":\"ok\"}";

    private StandInServer() {
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        start(port);
        System.out.println("stand-in backend on http://localhost:" + port + "/");
    }

    /** Starts the server on localhost; port 0 takes a free one (see getAddress()). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new StandInServer());
        server.start();
        return server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String body = readBody(exchange.getRequestBody());
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
        if (path.equals("/sdk-theme/config")) {
            json(exchange, isEmpty(query.get("appId")) ? error(400, "appId required")
                    : "{\"code\":0,\"data\":{\"floatBallFileVo\":{\"url\":\"/static/float-ball.png\"},"
                    + "\"badgeEnable\":\"1\",\"badgeText\":\"福利\",\"badgeColor\":\"#FFFFFF\","
                    + "\"badgeBackgroundColor\":\"#E53935\"}}");
        } else if (path.equals("/game-order/pay-status")) {
            json(exchange, isEmpty(query.get("orderNo")) || isEmpty(query.get("token"))
                    ? error(400, "orderNo and token required") : "{\"code\":0,\"data\":false}");
        } else if (path.equals("/prod-api/system/sdk-customer-service/public")) {
            json(exchange, auth == null || !auth.startsWith("Bearer ") || auth.trim().length() <= 6
                    ? error(401, "unauthorized")
                    : "{\"code\":0,\"data\":{\"qrPopupEnabled\":1,\"wechatAccount\":\"ym_kefu\","
                    + "\"wechatQrVo\":{\"url\":\"/static/wechat-qr.png\"}}}");
        } else if (path.equals("/game-role/report") && "POST".equals(exchange.getRequestMethod())) {
            json(exchange, isEmpty(auth) ? error(401, "unauthorized") : isEmpty(body) ? error(400, "role required") : OK);
        } else if (path.equals("/joint/role/report") && "POST".equals(exchange.getRequestMethod())) {
            json(exchange, body.contains("\"sign\"") ? OK : error(400, "sign required"));
        } else if (path.equals("/static/float-ball.png")) {
            send(exchange, 200, "image/png", png(96, new Color(0xFF, 0x8F, 0x00), true));
        } else if (path.equals("/static/wechat-qr.png")) {
            send(exchange, 200, "image/png", png(160, new Color(0x2E, 0x7D, 0x32), false));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
        }
    }

    private static String error(int code, String msg) {
        return "{\"code\":" + code + ",\"msg\":\"" + msg + "\"}";
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static void json(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json;charset=UTF-8", json.getBytes("UTF-8"));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] png(int size, Color color, boolean circle) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(color);
        if (circle) {
            g.fillOval(0, 0, size, size);
        } else {
            g.fillRect(0, 0, size, size);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> values = new HashMap<String, String>();
        if (rawQuery == null) {
            return values;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return new String(out.toByteArray(), "UTF-8");
    }
}
