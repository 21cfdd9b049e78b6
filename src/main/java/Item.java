import java.io.DataInputStream;

/**
 * A medicine (药品), read from "/item_data": a shop entry, a drop, or a stack in the bag. The
 * name comes from "item_name" and the description from "iteminf_name".
 */
public final class Item {
	private int itemValues[] = null;
	String name = "";	// 名字
	String description = "";	// 说明
	int id = 0;
	int count = 0;		// 数量，一格最多 99
	int price = 0;		// 买价，卖出得 price * n / 4
	int type = 0;		// 类别(0生命/霸气，1怒气，2解除异常，3逃跑)
	int target = 0;		// 0单体，否则全体
	/**
	 * Value 1. Type 0: the share of max HP restored, in percent. Type 1: the 怒气 added. Type 2:
	 * the state cured (1 定身, 2 灼烧, 3 混乱, 4 all). With restoreAmount also above 0 it brings a
	 * fallen member back, and 100 with 100 is a full restore plus 怒气 100.
	 */
	int revive = 0;
	/**
	 * Value 2. Type 0: the share of max 霸气 restored, in percent.
	 */
	int restoreAmount = 0;
	int primaryBonus = 0;	// 生命另加
	int secondaryBonus = 0;	// 霸气另加
	/**
	 * 0: using it in battle takes the user's turn; otherwise the user may still act.
	 */
	int freeAction = 0;

	/**
	 * A negative id skips loading, which leaves both texts empty and every value zero.
	 */
	Item(int itemId, int itemCount) {
		itemValues = new int[8];
		id = itemId;
		count = itemCount;
		if (id >= 0) {
			loadItem("/item_data", id);
		}
		type = itemValues[0];
		target = itemValues[1];
		price = itemValues[2];
		revive = itemValues[3];
		restoreAmount = itemValues[4];
		primaryBonus = itemValues[5];
		secondaryBonus = itemValues[6];
		freeAction = itemValues[7];
		itemValues = null;
	}

	/**
	 * The same layout as card_data: a header of the record count and the values per record (at
	 * most 8), then two bytes per value, high 7 bits first. Failures are printed and swallowed,
	 * leaving zeros.
	 */
	private void loadItem(String path, int seq) {
		DataInputStream is = new DataInputStream(getClass().getResourceAsStream(path));
		try {
			byte header[] = new byte[2];
			int idx = 0;
			name = GameUtil.readText("item_name", seq);
			description = GameUtil.readText("iteminf_name", seq);
			is.readFully(header);
			byte records[][] = new byte[header[0]][header[1] << 1];
			for (int i = 0; i < records.length; i++) {
				is.readFully(records[i]);
			}
			for (int i = 0; i < records[seq].length; i++) {
				if (i % 2 == 0) {
					itemValues[idx] = records[seq][i] << 7;
				}
				if (i % 2 == 1) {
					itemValues[idx] = itemValues[idx] + records[seq][i];
					idx++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
	}

}
