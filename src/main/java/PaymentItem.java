/**
 * One paid item. command is the product id the canvas grants on, status the result of the last
 * send (-1 none or pending, 0 sent, 1 failed) and failCount the number of completed purchases.
 */
public abstract class PaymentItem extends Notifier {
    /**
     * Starts at -1, meaning no send has happened yet.
     */
    public int status = -1;
    public int command;
    public int failCount;
}
