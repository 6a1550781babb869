/*
 * Robolectric tests of the gift shop, placing gift orders, the teacher's list of ordered gifts and
 * service recharge. They drive the real screens against the School model reached through school()
 * and the test server reached through server(). School is shared by all tests and also changed
 * while requests are served, so every read or write here holds its monitor. remember and restore
 * snapshot and put back the fields the tests change. Payments stay unpaid until a test calls
 * markPaid, and pastRapidClick precedes each commit tap that follows another tap.
 */
package com.welneren.project_jsnh;

import static com.welneren.project_jsnh.AppTestSupport.awaitToast;
import static com.welneren.project_jsnh.AppTestSupport.get;
import static com.welneren.project_jsnh.AppTestSupport.idle;
import static com.welneren.project_jsnh.AppTestSupport.idleUntil;
import static com.welneren.project_jsnh.AppTestSupport.openNext;
import static com.welneren.project_jsnh.AppTestSupport.pastRapidClick;
import static com.welneren.project_jsnh.AppTestSupport.post;
import static com.welneren.project_jsnh.AppTestSupport.school;
import static com.welneren.project_jsnh.AppTestSupport.server;
import static com.welneren.project_jsnh.AppTestSupport.signIn;
import static com.welneren.project_jsnh.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.welneren.app.ChatManager;
import com.welneren.project_jsnh.entity.GiftProduct;
import com.welneren.project_jsnh.entity.GiftProductOrder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.School;

/** Gift shop, gift orders and recharge against the stand-in server (payments stay unpaid unless the test marks them). */
@RunWith(RobolectricTestRunner.class)
public class GiftAndRechargeTest {
	/**
	 * The teacher and parent accounts. User 102 is the teacher, as the CreateOrder call made with
	 * TEACHER and "102" shows, and user 101 is the parent whose recharge is marked paid.
	 */
	private static final String TEACHER = "13800000002", PARENT = "13800000001";

	/**
	 * A snapshot of the School state that the tests change. remember fills it before each test and
	 * restore reads it afterwards.
	 */
	private int points, addresses;
	private String expiration, feetypes;
	private final Map<Integer, Integer> stocks = new HashMap<>();
	/**
	 * Ids of the orders that existed before the test. restore keeps only these.
	 */
	private final Set<Integer> orders = new HashSet<>();

	/** What these tests change on the shared stand-in (points, stock, orders, addresses, expiry) is put back afterwards. */
	@Before
	public void remember() {
		School s = school();
		// The snapshot holds the School monitor, as every helper below does, so it is not taken
		// while a served request is midway through changing the same maps.
		synchronized (s) {
			points = s.accounts.get(TEACHER).integral;
			addresses = s.users.get(102).addresses.size();
			for (School.Product p : s.products.values())
				stocks.put(p.id, p.inventory);
			orders.addAll(s.orders.keySet());
			expiration = s.users.get(101).expiration;
			feetypes = s.users.get(101).feetypes;
		}
	}

	@After
	public void restore() {
		School s = school();
		synchronized (s) {
			s.accounts.get(TEACHER).integral = points;
			List<School.Address> a = s.users.get(102).addresses;
			// Clearing the tail of the list from the remembered size drops only the addresses
			// appended during the test. For example, with 1 address saved and 2 now, subList(1, 2)
			// removes the new one.
			a.subList(addresses, a.size()).clear();
			for (School.Product p : s.products.values())
				p.inventory = stocks.get(p.id);
			// retainAll removes every order created during the test, matching them by id.
			s.orders.keySet().retainAll(orders);
			s.users.get(101).expiration = expiration;
			s.users.get(101).feetypes = feetypes;
			// Dropping user 101 from paidCredits undoes any markPaid, so payments in the next test
			// are unpaid again.
			s.paidCredits.remove(101);
		}
	}

	private static int shown(Activity a, int flipperId) {
		// Returns the index of the flipper's visible page. On the order screen, page 1 is the
		// order form and page 2 is the result.
		return ((ViewFlipper) a.findViewById(flipperId)).getDisplayedChild();
	}

	private static int integral() {
		synchronized (school()) {
			return school().accounts.get(TEACHER).integral;
		}
	}

	private static int stock(int product) {
		synchronized (school()) {
			return school().products.get(product).inventory;
		}
	}

	private static String expiration() {
		synchronized (school()) {
			return school().users.get(101).expiration;
		}
	}

	/** The order the stand-in stored last. */
	private static School.Order lastOrder() {
		synchronized (school()) {
			School.Order last = null;
			for (School.Order o : school().orders.values())
				last = o;
			return last;
		}
	}

	private static String latestMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when no alert has been shown yet. Wait conditions therefore call equals on
		// the expected text, which is never null.
		return d == null ? null : shadowOf(d).getMessage().toString();
	}

	/** Opens the gift shop, waits for its products and opens the order screen of the product in row index. */
	private static More_GiftOrderActivity orderScreen(int index) {
		More_GiftActivity shop = Robolectric.buildActivity(More_GiftActivity.class).setup().get();
		ListView list = (ListView) shop.findViewById(R.id.lvProductList);
		// Products arrive from the server asynchronously, so the click waits until the adapter has
		// rows.
		idleUntil(() -> list.getAdapter().getCount() > 0);
		// performItemClick takes the row view, position and id. The adapter supplies all three, so
		// the listener sees what a real tap would pass.
		list.performItemClick(list.getAdapter().getView(index, null, list), index, list.getAdapter().getItemId(index));
		return openNext(shop, More_GiftOrderActivity.class);
	}

	@Test
	public void giftShopListsProductsWithPointsAndOpensOrderAndMyGifts() throws Exception {
		signIn(TEACHER);
		More_GiftActivity shop = Robolectric.buildActivity(More_GiftActivity.class).setup().get();
		ListView list = (ListView) shop.findViewById(R.id.lvProductList);
		// The shop is expected to list exactly four products.
		idleUntil(() -> list.getAdapter().getCount() == 4);
		// The header shows the teacher's current School point balance followed by the points
		// suffix.
		assertEquals(integral() + "分", text(shop, R.id.tvIntegral));
		View row = list.getAdapter().getView(2, null, list);
		assertEquals("双肩书包", text(row, R.id.tvProductName));
		assertEquals("260分", text(row, R.id.tvProductIntegral));
		GiftProduct bag = (GiftProduct) list.getAdapter().getItem(2);
		assertEquals(2, bag.getImages().size());
		// Row 2 holds product id 3, as the click passing id 3 and the intent's getid both show.
		// Its inventory is therefore compared with stock(3).
		assertEquals(stock(3), bag.getinventory());

		list.performItemClick(row, 2, 3);
		Intent order = shadowOf(shop).getNextStartedActivity();
		assertEquals(More_GiftOrderActivity.class.getName(), order.getComponent().getClassName());
		assertEquals(3, ((GiftProduct) order.getSerializableExtra("extra_key_gift_product")).getid());
		shop.findViewById(R.id.btnMyGift).performClick();
		assertEquals(More_GiftMylistActivity.class.getName(), shadowOf(shop).getNextStartedActivity().getComponent().getClassName());

		// a parent (the app's "student" side) is turned away
		signIn(PARENT);
		// With a parent signed in, the shop finishes as soon as it is set up.
		assertTrue(Robolectric.buildActivity(More_GiftActivity.class).setup().get().isFinishing());
	}

	@Test
	public void placeOrderWithSavedAddressPaysPointsAndLowersStock() throws Exception {
		signIn(TEACHER);
		// These are the baselines for the expected change: one bag costs 260 points and takes 1
		// off stock.
		int points = integral(), stock = stock(3);
		More_GiftOrderActivity order = orderScreen(2);
		ViewPager pager = (ViewPager) order.findViewById(R.id.vpGiftProductImages);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals("双肩书包", text(order, R.id.tvProductName));

		order.findViewById(R.id.btnCreateOrder).performClick();
		// Tapping create flips to page 1, the order form, with an amount of 1. Decrease is
		// disabled at that minimum.
		assertEquals(1, shown(order, R.id.vfGiftInfo));
		assertFalse(order.findViewById(R.id.btnDecreaseProductAmount).isEnabled());
		pastRapidClick();
		order.findViewById(R.id.btnCommitOrder).performClick();
		// The commit reply arrives asynchronously, and page 2 shows once it has been handled.
		idleUntil(() -> shown(order, R.id.vfGiftInfo) == 2);

		assertEquals("兑换成功", text(order, R.id.tvTitle));
		assertEquals(points - 260, integral());
		assertEquals(stock - 1, stock(3));
		// The signed-in user's cached points must be refreshed to the server's new balance.
		assertEquals(integral(), ChatManager.getCurrentUser().getUserIntegral());
		assertEquals(3, lastOrder().product);
		// With the saved-address option, the order carries the user's first saved address.
		assertEquals(ChatManager.getCurrentUser().getAddress()[0].getAddress(), lastOrder().address);
	}

	@Test
	public void emptyTypedAddressIsRefusedAndTypedOneIsSaved() throws Exception {
		signIn(TEACHER);
		More_GiftOrderActivity order = orderScreen(1);
		order.findViewById(R.id.btnCreateOrder).performClick();
		order.findViewById(R.id.rbNewAddress).performClick();
		EditText address = (EditText) order.findViewById(R.id.etNewAddress);
		assertEquals(View.VISIBLE, address.getVisibility());
		// The order count before the empty submit, used to show that nothing was sent.
		int orders = school().orders.size();
		pastRapidClick();
		order.findViewById(R.id.btnCommitOrder).performClick();
		idle();
		// The empty field gets an inline error and the order count is unchanged, so validation
		// happens before any request.
		assertEquals("收货地址无效!", address.getError().toString());
		assertEquals(orders, school().orders.size());

		address.setText("杭州市上城区解放路9号");
		pastRapidClick();
		order.findViewById(R.id.btnCommitOrder).performClick();
		idleUntil(() -> shown(order, R.id.vfGiftInfo) == 2);
		assertEquals("杭州市上城区解放路9号", lastOrder().address);
		boolean saved = false;
		// The typed address is expected to be added to the user's saved addresses as well. restore
		// trims it again afterwards.
		for (com.welneren.project_jsnh.entity.UserInfo.Address a : ChatManager.getCurrentUser().getAddress())
			saved |= a.getAddress().equals("杭州市上城区解放路9号");
		assertTrue(saved);
	}

	@Test
	public void orderIsRefusedWhenPointsOrStockFallShort() throws Exception {
		signIn(TEACHER);
		int points = integral(), orders = school().orders.size();
		More_GiftOrderActivity order = orderScreen(2);
		order.findViewById(R.id.btnCreateOrder).performClick();
		// An amount of 2 bags costs 2 × 260 = 520 points, which exceeds the teacher's balance, so
		// the server refuses with the points message.
		order.findViewById(R.id.btnIncreaseProductAmount).performClick();
		pastRapidClick();
		order.findViewById(R.id.btnCommitOrder).performClick();
		idleUntil(() -> "兑换礼品失败!积分不足".equals(latestMessage()));

		// The amount is already 2 and the loop taps stock - 1 times, which leaves an amount of
		// stock + 1. For example, stock 5 gives taps for i = 2 to 5 and an amount of 6. Points are
		// also short here, so the expected stock message shows that stock is checked first.
		for (int i = 2; i <= stock(3); i++)
			order.findViewById(R.id.btnIncreaseProductAmount).performClick();
		pastRapidClick();
		order.findViewById(R.id.btnCommitOrder).performClick();
		idleUntil(() -> "兑换礼品失败!库存不足".equals(latestMessage()));
		// A refused order stays on the form page and changes neither the points nor the orders.
		assertEquals(1, shown(order, R.id.vfGiftInfo));
		assertEquals(points, integral());
		assertEquals(orders, school().orders.size());
	}

	@Test
	public void myGiftsConfirmReceiptFromRowDialogAndFromDetail() throws Exception {
		signIn(TEACHER);
		int[] ids = new int[2];
		for (int i = 0; i < 2; i++) {
			// Orders are created straight through the API, with result 0 meaning accepted, and
			// then shipped on the server. This gives each order a carrier and a tracking number of
			// SF plus its id, and makes it confirmable.
			assertEquals(0, new JSONObject(post("/APIProduct/CreateOrder", TEACHER, "102", "productId", "2", "number", "1", "addressid", "2")).getInt("result"));
			ids[i] = lastOrder().id;
			server().shipOrder(ids[i], "顺丰速运", "SF" + ids[i]);
		}
		More_GiftMylistActivity mine = Robolectric.buildActivity(More_GiftMylistActivity.class).setup().get();
		ListView list = (ListView) mine.findViewById(R.id.lvMyProductList);
		// The wait asks for at least two rows, because the list may also hold earlier orders.
		idleUntil(() -> list.getAdapter().getCount() >= 2);
		// newest first: row 0 is ids[1], row 1 is ids[0]
		assertEquals(ids[1], list.getAdapter().getItemId(0));

		// the row's button asks first, then confirms
		View row = list.getAdapter().getView(1, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.btnConfirmOrder).getVisibility());
		row.findViewById(R.id.btnConfirmOrder).performClick();
		// Confirming happens only through the alert's positive button. The row's order then
		// reaches state 2, and row 1 holds ids[0].
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> ((GiftProductOrder) list.getAdapter().getItem(1)).getState() == 2);
		assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.tvConfirmOrder).getVisibility());

		// the detail view's button, which goes away once the order is done
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, ids[1]);
		// Tapping a row flips the list screen to its detail page, index 1, which shows the
		// tracking number set when the order was shipped.
		assertEquals(1, shown(mine, R.id.vfMyGiftList));
		assertEquals("SF" + ids[1], text(mine, R.id.tvOrderLogisticsNumber));
		View confirm = mine.findViewById(R.id.btnConfirmOrderByOrderInfo);
		assertEquals(View.VISIBLE, confirm.getVisibility());
		confirm.performClick();
		// Once the order is confirmed, the detail button is hidden and the confirmed label shows
		// in its place.
		idleUntil(() -> mine.findViewById(R.id.tvConfirmOrderByOrderInfo).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, confirm.getVisibility());
		// Both orders, one confirmed from the row dialog and one from the detail page, must end in
		// state 2 on the server.
		synchronized (school()) {
			assertEquals(2, school().orders.get(ids[0]).state);
			assertEquals(2, school().orders.get(ids[1]).state);
		}
	}

	@Test
	public void rechargeOpensSignedWapPayPageThatStaysUnpaidUntilPaidAndRefreshesUser() throws Exception {
		signIn(PARENT);
		More_RechargeActivity recharge = Robolectric.buildActivity(More_RechargeActivity.class).setup().get();
		CheckBox sms = (CheckBox) recharge.findViewById(R.id.sms), exam = (CheckBox) recharge.findViewById(R.id.exam);
		// The product checkboxes stay hidden until the fee types have been loaded from the server.
		// The labels then carry the yearly prices.
		idleUntil(() -> exam.getVisibility() == View.VISIBLE);
		assertEquals("短信(30元/年)", sms.getText().toString());
		assertEquals("成绩分析(20元/年)", exam.getText().toString());

		recharge.findViewById(R.id.btnAlipayRecharge).performClick();
		recharge.findViewById(R.id.btnCommitAlipayRecharge).performClick();
		// With no product checked, the commit shows a toast and starts nothing.
		assertEquals("请选择充值产品!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(recharge).getNextStartedActivity());

		sms.setChecked(true);
		exam.setChecked(true);
		// rbRechargeOp3 is the option that the URL check below expects to send month=2.
		recharge.findViewById(R.id.rbRechargeOp3).performClick();
		recharge.findViewById(R.id.btnCommitAlipayRecharge).performClick();
		// The pay screen is started for a result. Robolectric doesn't launch it, so its intent is
		// replayed into a real More_WapPayActivity.
		Intent payIntent = shadowOf(recharge).getNextStartedActivityForResult().intent;
		More_WapPayActivity pay = Robolectric.buildActivity(More_WapPayActivity.class, payIntent).setup().get();
		WebView web = (WebView) pay.findViewById(R.id.wvWAP);
		String url = shadowOf(web).getLastLoadedUrl();
		// The URL must point at the server's WapPay page, with the checked products joined by
		// commas, each followed by one.
		assertTrue(url, url.startsWith(server().url() + "/WapPay/AlipayWap?") && url.contains("month=2") && url.contains("products=sms,exam,"));
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// the page finishes under another spelling of its address: the dialog closes all the same
		shadowOf(web).getWebViewClient().onPageFinished(web, url + "#");
		idle();
		assertFalse(progress.isShowing());

		// the payment service answers unpaid; only the test's own markPaid lets the page pay
		String before = expiration();
		assertTrue(get(url).contains("未支付"));
		assertEquals(before, expiration());
		server().markPaid("101");
		assertTrue(get(url).contains("支付成功"));
		assertNotEquals(before, expiration());

		pay.onBackPressed();
		// The pay screen's result code is handed back to the recharge screen. The recharge screen
		// then reloads the user until the cached expiration matches the server's.
		shadowOf(recharge).receiveResult(payIntent, shadowOf(pay).getResultCode(), null);
		idleUntil(() -> expiration().equals(ChatManager.getCurrentUser().getExpirationString()));
	}

	@Test
	public void rechargeCardIsValidatedAndUnpaidUntilPaymentIsMarked() throws Exception {
		signIn(PARENT);
		More_RechargeActivity recharge = Robolectric.buildActivity(More_RechargeActivity.class).setup().get();
		recharge.findViewById(R.id.btnCardRecharge).performClick();
		// The card button flips the recharge screen to page 2, the card form.
		assertEquals(2, shown(recharge, R.id.vfRecharge));
		EditText card = (EditText) recharge.findViewById(R.id.etCardPassword);
		recharge.findViewById(R.id.btnCommitCardRecharge).performClick();
		// An empty card password is refused with an inline error.
		assertTrue(card.getError() != null);

		card.setText("8888 6666");
		String before = expiration();
		// Each submit goes to the server. The first one is refused as unpaid and leaves the
		// expiration unchanged.
		recharge.findViewById(R.id.btnCommitCardRecharge).performClick();
		awaitToast("充值失败！充值卡未通过验证，未支付");
		assertEquals(before, expiration());

		server().markPaid("101");
		recharge.findViewById(R.id.btnCommitCardRecharge).performClick();
		awaitToast("充值成功！");
		assertNotEquals(before, expiration());
	}
}
