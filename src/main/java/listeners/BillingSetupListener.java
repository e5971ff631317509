package listeners;

/** Told when the store reports that the user's purchases have changed. */
public interface BillingSetupListener {
	void onInventoryChanged();
}
