package billing;

/**
 * Stand-in for the billing service, which can't be had here. It answers unpaid; only a test's own
 * call sets it paid.
 */
public class BillingService {
	private static boolean paid = false;

	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	/** Returns whether productId was paid for. */
	public static boolean purchase(String productId) {
		return paid;
	}
}
