/*
 * Stand-in for the payment services' client SDKs: Alipay, WeChat Pay and the carriers' billing
 * (China Mobile and China Telecom). None of those services can be reached here, so every payment
 * answers unpaid; only a test's own call to answerPaid makes one answer paid.
 */
package standin.billing;

public class Billing {
	public static final Billing ALIPAY = new Billing("支付宝");
	public static final Billing WEIXIN = new Billing("微信支付");
	public static final Billing GMCC = new Billing("移动话费");
	public static final Billing TELECOM = new Billing("电信话费");

	public final String name;
	private volatile boolean paid = false;
	private volatile String lastOrder = null;

	private Billing(String name) {
		this.name = name;
	}

	/** For tests only: whether the following payments answer paid. */
	public void answerPaid(boolean paid) {
		this.paid = paid;
	}

	/** Takes one payment request and answers whether it was paid. */
	public boolean pay(String order) {
		lastOrder = order;
		return paid;
	}

	/** The last request this service took, or null. */
	public String lastOrder() {
		return lastOrder;
	}
}
