/**
 * A paid item billed by SMS: getCount() messages make one purchase, sentCount of them have gone
 * out for the purchase in progress, and totalAmount is what one purchase counts for in
 * SmsPayScreen.computeTotal().
 */
public abstract class BillableSms extends PaymentItem {
    public int sentCount;
    public int totalAmount;

    /**
     * Number of messages one purchase takes; sentCount counts up toward it.
     */
    public abstract int getCount();

    // The confirm text shown before sending, or null to send without asking again.
    public abstract String getDescription();
}
