/**
 * Holds the shop data for one item.
 */
public final class ItemInfo // 商品信息保存类
{
	public String name;// 名称
	public String iconPath;// 图标地址
	public int minLevel;// 最小等级
	public int maxLevel;// 最大等级
	public int price;// 价格
}
