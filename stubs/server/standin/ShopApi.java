// Stand-in for the school's server (the real one can't be had): /APIProduct/... (the gift shop paid
// in points) and /APIPayment/..., /WapPay/... (recharge). The payment service is not rebuilt: a
// payment counts as made only after a test's own markPaid call, otherwise it answers unpaid.
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.SchoolServer.Fail;
import standin.SchoolServer.Handler;
import standin.SchoolServer.Raw;
import standin.SchoolServer.Req;

final class ShopApi {

	static void register(Map<String, Handler> routes) {
		routes.put("/apiproduct/productlist", ShopApi::products);
		routes.put("/apiproduct/createorder", ShopApi::createOrder);
		routes.put("/apiproduct/orderlist", ShopApi::orders);
		routes.put("/apiproduct/confirmorder", ShopApi::confirmOrder);
		routes.put("/apipayment/product", ShopApi::paymentProducts);
		routes.put("/apipayment/emiscard", ShopApi::card);
		routes.put("/wappay/alipaywap", ShopApi::wapPay);
	}

	static Object products(Req r) {
		r.user();
		JSONArray list = new JSONArray();
		for (School.Product p : r.school.products.values())
			list.add(json(p));
		return School.obj("result", 0, "products", list);
	}

	static JSONObject json(School.Product p) {
		JSONArray images = new JSONArray();
		for (int id : p.images)
			images.add(School.obj("id", id));
		return School.obj("id", p.id, "name", p.name, "isvirtual", p.virtual ? 1 : 0, "credit", p.credit,
				"inventory", p.inventory, "description", p.description, "images", images);
	}

	/** Pays with the account's points; answers the /user/Detail shape with the points lowered. */
	static Object createOrder(Req r) {
		School s = r.school;
		School.User me = r.user();
		School.Product p = s.products.get(r.i("productId", -1));
		if (p == null)
			throw new Fail(1, "礼品不存在");
		int number = r.i("number", 0);
		if (number < 1)
			throw new Fail(1, "数量错误");
		if (p.inventory < number)
			throw new Fail(1, "库存不足");
		if (me.account.integral < p.credit * number)
			throw new Fail(1, "积分不足");
		String address = r.p("address");
		if ("0".equals(r.p("addressid")) || r.p("addressid").isEmpty()) {
			if (address.isEmpty() && !p.virtual)
				throw new Fail(1, "请填写收货地址");
			boolean known = address.isEmpty();
			for (School.Address a : me.addresses)
				known |= a.address.equals(address);
			if (!known) {
				School.Address a = new School.Address();
				a.id = s.nextAddress++;
				a.address = address;
				me.addresses.add(a);
			}
		} else {
			School.Address found = null;
			for (School.Address a : me.addresses)
				if (String.valueOf(a.id).equals(r.p("addressid")))
					found = a;
			if (found == null)
				throw new Fail(1, "收货地址无效");
			address = found.address;
		}
		me.account.integral -= p.credit * number;
		p.inventory -= number;
		School.Order o = new School.Order();
		o.id = s.nextOrder++;
		o.user = me.id;
		o.product = p.id;
		o.number = number;
		o.address = address;
		o.createtime = School.now("yyyy-MM-dd HH:mm");
		o.ordernumber = School.now("yyyyMMddHHmm") + String.format("%04d", o.id);
		s.orders.put(o.id, o);
		return s.loginReply(me.account);
	}

	static Object orders(Req r) {
		School s = r.school;
		School.User me = r.user();
		int start = Math.max(r.i("start", 0), 0), take = r.i("take", 1000);
		List<School.Order> mine = new ArrayList<>();
		for (School.Order o : s.orders.values())
			if (o.user == me.id)
				mine.add(0, o);
		JSONArray list = new JSONArray();
		for (int i = start; i < mine.size() && list.size() < take; i++) {
			School.Order o = mine.get(i);
			School.Product p = s.products.get(o.product);
			list.add(School.obj("id", o.id, "productnumber", o.number, "ordernumber", o.ordernumber, "createtime", o.createtime,
					"state", o.state, "address", o.address, "logistics", o.logistics, "logisticsnumber", o.logisticsnumber,
					"products", p == null ? School.obj() : json(p)));
		}
		return School.obj("result", 0, "orders", list);
	}

	static Object confirmOrder(Req r) {
		School.User me = r.user();
		School.Order o = r.school.orders.get(r.i("orderId", -1));
		if (o == null || o.user != me.id)
			throw new Fail(1, "订单不存在");
		if (o.state != 1)
			throw new Fail(1, o.state == 0 ? "订单尚未发货" : "订单已完成");
		o.state = 2;
		return School.obj("result", 0, "message", "已确认收货");
	}

	static Object paymentProducts(Req r) {
		School s = r.school;
		r.user();
		return School.obj("result", 0, "price", s.price, "isexam", s.isexam, "examprice", s.examprice,
				"isattendance", s.isattendance, "attendanceprice", s.attendanceprice);
	}

	/** Whether the payment service confirmed this user's payment (used up by one payment). */
	private static boolean paid(School s, School.User u) {
		Integer credits = s.paidCredits.get(u.id);
		if (credits == null || credits < 1)
			return false;
		s.paidCredits.put(u.id, credits - 1);
		return true;
	}

	private static void extend(School.User u, int months) {
		LocalDate base = LocalDate.now();
		try {
			LocalDate old = LocalDate.parse(u.expiration);
			if (old.isAfter(base))
				base = old;
		} catch (Exception e) {
			// no expiry yet
		}
		u.expiration = base.plusMonths(months).toString();
		u.feetypes = "收费";
	}

	/** A recharge card (a year of service) once the payment service has confirmed it. */
	static Object card(Req r) {
		School.User me = r.user();
		if (r.p("card").isEmpty())
			throw new Fail(1, "请输入充值卡密码");
		if (!paid(r.school, me))
			throw new Fail(1, "充值卡未通过验证，未支付");
		extend(me, 12);
		return School.obj("result", 0, "message", "充值成功，有效期至" + me.expiration);
	}

	/** The WAP pay page the app opens in a WebView (GET, signed in the query string). */
	static Object wapPay(Req r) {
		School s = r.school;
		School.User me;
		try {
			me = r.user();
		} catch (Fail f) {
			return Raw.html(403, "支付宝充值", "<p>" + SchoolServer.escape(f.getMessage()) + "</p>");
		}
		int months = Math.max(r.i("month", 1), 1);
		StringBuilder items = new StringBuilder();
		for (String item : ContactsApi.split(r.p("products"))) {
			String name = "sms".equals(item) ? "短信" : "exam".equals(item) ? "成绩分析" : "attendance".equals(item) ? "平安点到" : null;
			int price = "sms".equals(item) ? s.price : "exam".equals(item) ? s.examprice : s.attendanceprice;
			if (name == null)
				return Raw.html(400, "支付宝充值", "<p>未知产品：" + SchoolServer.escape(item) + "</p>");
			items.append("<li>").append(name).append("（").append(price).append("元/年）</li>");
		}
		if (items.length() == 0)
			return Raw.html(400, "支付宝充值", "<p>请选择充值产品</p>");
		String head = "<h3>支付宝充值</h3><p>" + SchoolServer.escape(me.name) + "</p><ul>" + items + "</ul><p>时长：" + months + "个月</p>";
		if (!paid(s, me))
			return Raw.html(200, "支付宝充值", head + "<p id=\"state\">未支付：支付宝尚未确认这笔付款。</p>");
		extend(me, months);
		return Raw.html(200, "支付宝充值", head + "<p id=\"state\">支付成功，服务有效期至" + me.expiration + "。</p>");
	}
}
