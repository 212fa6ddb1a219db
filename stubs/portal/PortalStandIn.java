/*
 * Portal stand-in: a small replacement for the carrier's self-care web portal, which can't be
 * reached from here. It serves the sign-in, usage, add-on, purchase and history pages that
 * DSTMBBLogin and DSTMBBHelper use, each computed from its own state: accounts, plans and past
 * months come from a data file that is read again on every request, so a change shows at once;
 * purchases and sessions are kept in memory.
 * Buying is billing, and this stand-in answers unpaid: every purchase is refused (isPaid).
 *
 * Run:  java stubs/portal/PortalStandIn.java PORT [DATA_FILE]   (default stubs/portal/portal-data.properties)
 * Then point the app's PortalUrl setting at http://127.0.0.1:PORT/portal/main
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PortalStandIn {
    public static final String BASE = "/portal/main";
    private static final double MB = 1024 * 1024;

    private final File dataFile;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, List<String[]>> purchases = new ConcurrentHashMap<>();
    private HttpServer server;

    public PortalStandIn(File dataFile) {
        this.dataFile = dataFile;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        PortalStandIn portal = new PortalStandIn(new File(args.length > 1 ? args[1] : "stubs/portal/portal-data.properties"));
        portal.start(port);
        System.out.println("Portal stand-in on http://127.0.0.1:" + portal.getPort() + BASE);
    }

    /**
     * Listens on 127.0.0.1; port 0 takes a free one.
     */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(BASE, this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Billing: whether the account has paid for this add-on. Unpaid here, always.
     */
    protected boolean isPaid(String telNo, String addOnCode) {
        // Returns false for every account and add-on unless a subclass overrides it, so purchase()
        // ends at the failure message and never adds to the purchase list. With that list empty,
        // usagePage shows no add-on boxes and historyPage lists "None" for this month, where a
        // portal that takes the payment would show the bought add-on on both pages.
        return false;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Properties data = new Properties();
        try (InputStream in = new FileInputStream(dataFile)) {
            data.load(in);
        }
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String page = exchange.getRequestURI().getPath().substring(BASE.length());
        String telNo = sessions.get(sessionId(exchange));

        String body;
        if (page.equals("/User_login.do")) {
            body = login(exchange, data, form.get("telNo"), form.get("password"));
        } else if (telNo == null) {
            body = loginPage("");
        } else if (page.equals("/Usage_view.do")) {
            body = usagePage(data, telNo);
        } else if (page.equals("/AddOn_list.do")) {
            body = addOnPage(data);
        } else if (page.equals("/AddOn_purchase.do")) {
            body = purchase(data, telNo, form.get("addOnCode"));
        } else if (page.equals("/History_view.do")) {
            body = historyPage(data, telNo);
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }

        byte[] bytes = ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String login(HttpExchange exchange, Properties data, String telNo, String password) {
        String account = "account." + telNo + ".";
        if (telNo == null || password == null || !password.equals(data.getProperty(account + "password"))) {
            return loginPage("<div class=\"errorMessage\" id=\"loginError\">Invalid phone number or password</div>");
        }
        if (Boolean.parseBoolean(data.getProperty(account + "locked"))) {
            return loginPage("<div class=\"errorMessage\" id=\"accountLocked\">This account is locked</div>");
        }
        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, telNo);
        exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + sessionId + "; Path=/");
        return "<div id=\"welcome\">Welcome " + telNo + "</div>";
    }

    private String loginPage(String message) {
        return message + "<form id=\"loginForm\" method=\"post\" action=\"" + BASE + "/User_login.do\">"
                + "<input name=\"telNo\"><input type=\"password\" name=\"password\"></form>";
    }

    private String usagePage(Properties data, String telNo) {
        String account = "account." + telNo + ".";
        StringBuilder page = new StringBuilder();
        String bundle = data.getProperty(account + "bundle");
        if (bundle != null) {
            page.append(usageBox("Data Bundle", bundle, data.getProperty(account + "allowance"), data.getProperty(account + "usage"),
                    data.getProperty(account + "period.start"), data.getProperty(account + "period.end")));
        }
        for (String[] bought : getPurchases(telNo)) {
            String[] addOn = data.getProperty("addon." + bought[0]).split("\\|");
            page.append(usageBox("Add-On: " + addOn[0], addOn[0], addOn[3], "0", bought[1], data.getProperty(account + "period.end")));
        }
        return page.toString();
    }

    private String usageBox(String type, String plan, String allowance, String usage, String start, String end) {
        return "<div class=\"usageBox\"><p class=\"boxTitle\"><span id=\"spanPlanType\">" + type + "</span></p>"
                + "<p class=\"boxText\">Usage as at <span class=\"eInline\">" + now("dd/MM/yyyy HH:mm") + "</span></p>"
                + "<p class=\"boxText\">Plan: <span id=\"spanPlan\">" + plan + "</span></p>"
                + "<img src=\"UsageChart.do?MAX=" + allowance + "&amp;USAGE=" + usage + "&amp;USAGEUNIT=B\">"
                + "<p class=\"boxFooter\">From <span id=\"spanUsagePeriod\">" + start + "</span> to <span id=\"spanUsagePeriod\">" + end + "</span></p></div>";
    }

    private String addOnPage(Properties data) {
        StringBuilder page = new StringBuilder("<table id=\"addOnTable\"><tr><th>Add-On</th><th>Description</th><th>Price</th><th></th></tr>");
        for (String key : data.stringPropertyNames().stream().filter(k -> k.startsWith("addon.")).sorted().toList()) {
            String[] addOn = data.getProperty(key).split("\\|");
            page.append("<tr class=\"addOnRow\"><td><b>").append(addOn[0]).append("</b></td><td>").append(addOn[1])
                    .append("</td><td>$").append(addOn[2]).append("</td><td><button type=\"button\" id=\"btnAddOnId")
                    .append(key.substring("addon.".length())).append("\">Buy</button></td></tr>");
        }
        return page.append("</table>").toString();
    }

    private String purchase(Properties data, String telNo, String addOnCode) {
        if (addOnCode == null || data.getProperty("addon." + addOnCode) == null) {
            return "<div id=\"purchaseResult\" class=\"failure\">Unknown add-on</div>";
        }
        if (!isPaid(telNo, addOnCode)) {
            return "<div id=\"purchaseResult\" class=\"failure\">The payment was not completed</div>";
        }
        getPurchases(telNo).add(new String[]{addOnCode, now("dd/MM/yyyy HH:mm:ss")});
        return "<div id=\"purchaseResult\" class=\"success\">Add-on purchased</div>";
    }

    /**
     * This month from the live usage and purchases, then the past months of the data file:
     * history.N = month|service:bundled MB:add-on MB,...|add-ons bought
     */
    private String historyPage(Properties data, String telNo) {
        String account = "account." + telNo + ".";
        StringBuilder page = new StringBuilder();
        if (data.getProperty(account + "bundle") != null) {
            List<String> names = new ArrayList<>();
            for (String[] bought : getPurchases(telNo)) {
                names.add(data.getProperty("addon." + bought[0]).split("\\|")[0]);
            }
            String usage = String.format(Locale.ENGLISH, "Internet:%.2f:0.00", Double.parseDouble(data.getProperty(account + "usage")) / MB);
            page.append(historyBlock(now("MMMM yyyy"), usage, names.isEmpty() ? "None" : String.join(", ", names)));
        }
        for (int i = 1; data.getProperty(account + "history." + i) != null; i++) {
            String[] month = data.getProperty(account + "history." + i).split("\\|");
            page.append(historyBlock(month[0], month[1], month.length > 2 ? month[2] : "None"));
        }
        return page.toString();
    }

    private String historyBlock(String month, String services, String addOns) {
        StringBuilder rows = new StringBuilder();
        double bundled = 0, addOn = 0;
        for (String service : services.split(",")) {
            String[] cells = service.split(":");
            bundled += Double.parseDouble(cells[1]);
            addOn += Double.parseDouble(cells[2]);
            rows.append(row("td", cells[0], cells[1], cells[2]));
        }
        return "<div class=\"historyBlock\"><table><tr><td><b>" + month + "</b></td><td>Total usage: "
                + String.format(Locale.ENGLISH, "%.2f MB", bundled + addOn) + "</td></tr><tr><td colspan=\"2\"><table class=\"eTable1\">"
                + row("th", "Service", "Bundled Data (MB)", "Add-On(s) Data (MB)") + rows
                + row("td", "Total", String.format(Locale.ENGLISH, "%.2f", bundled), String.format(Locale.ENGLISH, "%.2f", addOn))
                + "</table></td></tr><tr><td>Add-Ons Purchased:</td><td>" + addOns + "</td></tr></table></div>";
    }

    private static String row(String cell, String... values) {
        StringBuilder row = new StringBuilder("<tr>");
        for (String value : values) {
            row.append('<').append(cell).append('>').append(value).append("</").append(cell).append('>');
        }
        return row.append("</tr>").toString();
    }

    private List<String[]> getPurchases(String telNo) {
        return purchases.computeIfAbsent(telNo, k -> new ArrayList<>());
    }

    private static String sessionId(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("JSESSIONID"))
                    return pair[1];
            }
        }
        return "";
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2)
                form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
        }
        return form;
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date());
    }
}
