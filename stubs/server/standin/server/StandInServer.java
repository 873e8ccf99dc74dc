/*
 * Stand-in for the shop's PHP server, started in-process by the tests and by the start command.
 * It answers the same paths with the formats the app parses: form POSTs in UTF-8 in, JSON or
 * '#'-joined records out. Its catalogue is small and its own; addresses, bindings and orders are
 * kept in memory per DeviceID; signatures are made with an RSA key made at start. Repeated
 * slashes in a path are collapsed, as the app's URLs carry some.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class StandInServer {
	private static final int GOODS_PAGE = 4;
	private static final int TEA_PAGE = 3;
	private static final int STOCK = 50;
	private static final String[] ADDRESS_FIELDS = { "Province", "City", "District", "Addr", "Contact_Name", "Contact_Phone" };

	// Product, Sub_Path, Pic, Depiction, Spec, Brand, OrgPrice, DisPrice, Banner, Special_Tips
	private static final String[][] GOODS = {
		{ "新春茶礼", "banner", "banner.png", "", "套", "茗茶", "0", "0", "1", "" },
		{ "安溪铁观音 250g", "tea", "tea.png", "浓香型，回甘持久", "罐", "八马", "128", "98", "0", "包邮" },
		{ "西湖龙井 100g", "tea", "tea.png", "明前头采", "袋", "狮峰", "199", "168", "0", "" },
		{ "武夷大红袍 200g", "tea", "tea.png", "岩韵明显", "盒", "武夷星", "158", "128", "0", "限时" },
		{ "云南普洱饼 357g", "tea", "tea.png", "", "饼", "大益", "88", "76.5", "0", "" },
		{ "福鼎白茶 300g", "tea", "tea.png", "三年陈寿眉", "饼", "品品香", "120", "99", "0", "" },
		{ "黄山毛峰 125g", "tea", "tea.png", "清香型", "罐", "谢裕大", "66", "55", "0", "" },
		{ "正山小种 150g", "tea", "tea.png", "松烟香", "罐", "正山堂", "98", "79", "0", "" },
		{ "茉莉花茶 100g", "tea", "tea.png", "七窨一提", "袋", "张一元", "45", "39.9", "0", "新品" },
	};
	private static final String[][] TEA = {
		{ "紫砂壶 200ml", "tea", "tea.png", "宜兴原矿", "把", "宜兴", "368", "298", "0", "" },
		{ "玻璃公道杯", "tea", "tea.png", "耐热", "只", "茶具坊", "39", "29", "0", "" },
		{ "竹制茶盘", "tea", "tea.png", "", "个", "茶具坊", "128", "108", "0", "" },
		{ "白瓷盖碗", "tea", "tea.png", "德化白瓷", "套", "德化", "58", "48", "0", "" },
		{ "旅行茶具", "tea", "tea.png", "一壶四杯", "套", "茶具坊", "99", "79", "0", "热销" },
	};
	// Product (MB), Operator, OpCode, SalePrice, CN_Price, GD_Open, GD_Price, Deductions
	private static final Object[][] PLANS = {
		{ 100, "移动", 10086, 10.0, 9.5, 1, 9.0, 0.0 },
		{ 500, "移动", 10086, 30.0, 28.5, 1, 27.0, 1.0 },
		{ 1024, "移动", 10086, 50.0, 48.0, 0, 0.0, 2.0 },
		{ 200, "联通", 10010, 15.0, 14.2, 1, 13.5, 0.0 },
		{ 1024, "联通", 10010, 40.0, 38.0, 0, 0.0, 1.0 },
		{ 100, "电信", 10000, 10.0, 9.6, 1, 9.2, 0.0 },
		{ 2048, "电信", 10000, 70.0, 66.0, 1, 62.0, 3.0 },
	};

	private final HttpServer server;
	private final File imageRoot = new File("stubs/server/mt_market");
	private final KeyPair signKey;
	private final Map<String, List<JSONObject>> addresses = new HashMap<String, List<JSONObject>>();
	private final Map<String, String> bindPhones = new HashMap<String, String>();
	private final Map<String, Double> eMoney = new HashMap<String, Double>();
	private final List<String> orders = new ArrayList<String>();

	public StandInServer(int port) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		signKey = generator.generateKeyPair();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
		server.start();
	}

	/** The base URL, ending in "/". */
	public String url() {
		return "http://localhost:" + server.getAddress().getPort() + "/";
	}

	public PublicKey publicKey() {
		return signKey.getPublic();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
		try {
			if (path.startsWith("/mt_market/")) {
				File file = new File(imageRoot, path.substring("/mt_market/".length()));
				if (path.contains("..") || !file.isFile()) {
					reply(exchange, 404, "text/plain", "not found");
				} else {
					reply(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
				}
				return;
			}
			Map<String, String> form = readForm(exchange);
			String text = answer(path, form, "http://" + exchange.getRequestHeaders().getFirst("Host") + "/");
			if (text == null) {
				reply(exchange, 404, "text/plain", "not found");
			} else {
				reply(exchange, 200, path.endsWith("agent_management.php") ? "text/html; charset=UTF-8" : "text/plain; charset=UTF-8", text);
			}
		} catch (Exception e) {
			reply(exchange, 500, "text/plain", String.valueOf(e));
		}
	}

	private synchronized String answer(String path, Map<String, String> form, String base) throws Exception {
		String device = form.getOrDefault("DeviceID", "");
		switch (path) {
		case "/data_store/get_app_conf.php":
			return appConf(device, base);
		case "/data_store/get_mt_product.php":
			return page(GOODS, 100, GOODS_PAGE, parseInt(form.get("Page")), base);
		case "/data_store/get_tea_product.php":
			return page(TEA, 200, TEA_PAGE, parseInt(form.get("Offset")), base);
		case "/data_store/get_mt_product_detailed.php":
			return details(form.getOrDefault("ProductID", ""));
		case "/data_store/post_user_addr.php":
			return postAddress(device, form);
		case "/data_store/get_mt_user_addr.php":
			return joinAddresses(device);
		case "/data_store/submit_order.php":
			return submitOrder(form);
		case "/data_store/bind_proxy.php":
			return bindProxy(device, form);
		case "/alipay/server_sign.php":
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(signKey.getPrivate());
			signature.update(form.getOrDefault("UnSign_Data", "").getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(signature.sign());
		case "/data_store/agent_management.php":
			return agentPage(device, form.getOrDefault("BindPhone", ""));
		default:
			return null;
		}
	}

	private String appConf(String device, String base) throws Exception {
		StringBuilder plans = new StringBuilder();
		for (int i = 0; i < PLANS.length; i++) {
			Object[] p = PLANS[i];
			JSONObject plan = new JSONObject();
			plan.put("Product", p[0]);
			plan.put("ProductCode", "DTS" + p[2] + "_" + p[0]);
			plan.put("Operator", p[1]);
			plan.put("OpCode", p[2]);
			plan.put("Province", "全国");
			plan.put("Recommend", i % 2 == 0 ? "1" : "0");
			plan.put("SalePrice", p[3]);
			plan.put("Deductions", p[7]);
			plan.put("CN_Price", p[4]);
			plan.put("GD_Open", p[5]);
			plan.put("GD_Price", p[6]);
			plans.append(plan).append('#');
		}
		JSONObject conf = new JSONObject();
		conf.put("ReturnCode", 0);
		conf.put("ReturnMesg", "OK");
		conf.put("PK_Code", 13);
		conf.put("PK_Version", "1.3.0");
		conf.put("NewFeature", "新增流量套餐");
		conf.put("Share_URL", base + "share.html");
		conf.put("DTS_Product", plans.toString());
		conf.put("eMoney", eMoney.getOrDefault(device, 0.0));
		conf.put("BindPhone", bindPhones.getOrDefault(device, ""));
		conf.put("EnableProxyReg", "1");
		conf.put("Notice", "新茶上市，全场包邮");
		conf.put("V380_Demo", new JSONObject().put("DevName", "客厅摄像头").put("DevMemo", "演示设备 1080P") + "#"
				+ new JSONObject().put("DevName", "门口摄像头").put("DevMemo", "演示设备 夜视"));
		return conf.toString();
	}

	private String page(String[][] goods, int firstId, int size, int page, String base) throws Exception {
		StringBuilder out = new StringBuilder();
		for (int i = page * size; i >= 0 && i < goods.length && i < (page + 1) * size; i++) {
			String[] g = goods[i];
			boolean banner = g[8].equals("1");
			JSONObject product = new JSONObject();
			product.put("ProductID", String.valueOf(firstId + i));
			product.put("Special_Tips", g[9]);
			product.put("SellerID", "S01");
			product.put("Product", g[0]);
			product.put("Sub_Path", g[1]);
			product.put("Pic", banner ? base + "mt_market/" + g[1] + "/" + g[2] : g[2]);
			product.put("Depiction", g[3]);
			product.put("Type", "1");
			product.put("Level", "1");
			product.put("Spec", g[4]);
			product.put("TestSpec", "试饮装");
			product.put("Brand", g[5]);
			product.put("Banner", Integer.parseInt(g[8]));
			product.put("Stock", STOCK);
			product.put("TestPrice", 9.9);
			product.put("OrgPrice", Double.parseDouble(g[6]));
			product.put("DisPrice", Double.parseDouble(g[7]));
			out.append(product).append('#');
		}
		return out.toString();
	}

	private String details(String productId) throws Exception {
		int index = parseInt(productId) % 100;
		String[][] goods = productId.startsWith("2") ? TEA : GOODS;
		if (productId.length() != 3 || index >= goods.length) {
			return "";
		}
		StringBuilder out = new StringBuilder();
		for (int i = 1; i <= 3; i++) {
			out.append(new JSONObject().put("Pic", "detail.png").put("Sub_Path", "detail")
					.put("Depiction", goods[index][0] + " 细节 " + i)).append('#');
		}
		return out.toString();
	}

	private String postAddress(String device, Map<String, String> form) throws Exception {
		String missing = null;
		for (String field : ADDRESS_FIELDS) {
			if (form.getOrDefault(field, "").trim().isEmpty()) {
				missing = field;
				break;
			}
		}
		if (missing == null) {
			JSONObject address = new JSONObject();
			address.put("Contact_Name", form.get("Contact_Name"));
			address.put("Contact_Phone", form.get("Contact_Phone"));
			address.put("Province", form.get("Province"));
			address.put("City", form.get("City"));
			address.put("District", form.get("District"));
			address.put("Town", form.getOrDefault("Town", ""));
			address.put("Detail_Addr", form.get("Addr"));
			addresses.computeIfAbsent(device, k -> new ArrayList<JSONObject>()).add(address);
		}
		JSONObject reply = new JSONObject();
		reply.put("ReturnCode", missing == null ? 0 : 1);
		reply.put("ReturnMsg", missing == null ? "收货地址已保存" : "缺少" + missing);
		reply.put("AddressList", joinAddresses(device));
		return reply.toString();
	}

	private String joinAddresses(String device) {
		StringBuilder out = new StringBuilder();
		for (JSONObject address : addresses.getOrDefault(device, new ArrayList<JSONObject>())) {
			out.append(address).append('#');
		}
		return out.toString();
	}

	private String submitOrder(Map<String, String> form) throws Exception {
		int items = 0;
		String shortOf = null;
		for (String record : form.getOrDefault("OrderMsg", "").split("#")) {
			if (!record.isEmpty()) {
				JSONObject item = new JSONObject(record);
				if (Integer.parseInt(item.getString("Quantity")) > STOCK) {
					shortOf = item.getString("Product");
				}
				items++;
			}
		}
		JSONObject reply = new JSONObject();
		if (items == 0) {
			reply.put("ReturnCode", 1).put("ReturnMsg", "订单中没有商品").put("OrderID", "");
		} else if (shortOf != null) {
			reply.put("ReturnCode", 2).put("ReturnMsg", shortOf + " 库存不足").put("OrderID", "");
		} else {
			String orderId = String.format("MT%06d", orders.size() + 1);
			orders.add(orderId);
			reply.put("ReturnCode", 0).put("ReturnMsg", "订单已提交").put("OrderID", orderId);
		}
		return reply.toString();
	}

	private String bindProxy(String device, Map<String, String> form) throws Exception {
		String phone = form.getOrDefault("BindPhone", "");
		JSONObject reply = new JSONObject();
		if (!phone.matches("1[3-8][0-9]{9}") || form.getOrDefault("ProxyName", "").isEmpty()) {
			reply.put("ReturnCode", 1).put("ReturnMesg", "手机号码或推广人不正确");
		} else {
			if (!bindPhones.containsKey(device)) {
				eMoney.put(device, eMoney.getOrDefault(device, 0.0) + 10); // 首次绑定送 10 元优惠券
			}
			bindPhones.put(device, phone);
			reply.put("ReturnCode", 0).put("ReturnMesg", "绑定成功，推广人：" + form.get("ProxyName"));
		}
		reply.put("eMoney", eMoney.getOrDefault(device, 0.0));
		reply.put("BindPhone", bindPhones.getOrDefault(device, ""));
		return reply.toString();
	}

	private String agentPage(String device, String bindPhone) {
		return "<html><head><meta charset=\"utf-8\"><title>代理商管理</title></head><body>"
				+ "<p>设备：" + escape(device) + "</p><p>绑定号码：" + escape(bindPhone) + "</p>"
				+ "<button onclick=\"android.makeText('欢迎')\">提示</button>"
				+ "<button onclick=\"android.BuyProduct('AG" + escape(device) + "','代理套餐','30.00','含 500M 流量')\">购买</button>"
				+ "<button onclick=\"android.Set_Address()\">收货地址</button>"
				+ "<button onclick=\"android.ProxyReg()\">推广绑定</button>"
				+ "</body></html>";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
	}

	private static int parseInt(String text) {
		try {
			return Integer.parseInt(text);
		} catch (Exception e) {
			return -1;
		}
	}

	private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		in.transferTo(body);
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.toString(StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (!pair.isEmpty()) {
				form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static void reply(HttpExchange exchange, int code, String type, String text) throws IOException {
		reply(exchange, code, type, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
