/**
 * One of the game's six paid items (0 revive, 1 double EXP, 2 unlock skill, 3 and 4 the two story
 * chapters, 5 a weapon); label is its name, set by the canvas. A purchase takes smsCount
 * messages, and it counts smsCount in totalAmount.
 */
public final class SmsProduct extends BillableSms {
    public String label = "";
    private int smsCount;

    public SmsProduct(int command, int smsCount, GameMIDlet midlet) {
        this.command = command;
        this.smsCount = smsCount;
        // Each purchase counts its message count in the total, so a 2-message item adds 2.
        totalAmount = smsCount;
    }

    public final int getCount() {
        return smsCount;
    }

    public final String getDescription() {
        return "开通“" + label + "”需发送" + smsCount + "条短信，确定发送吗？";
    }
}
