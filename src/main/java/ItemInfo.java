/**
 * The client's profile, sent with each server request: game version, handset model and the
 * amount spent.
 */
public final class ItemInfo // 客户端信息保存类
{
	public String gameVersion;// 版本号
	public String handsetModel;// 机型
	public int minLevel;// 最小等级
	public int totalSpent;// 消费总额
	public int price;// 价格
}
