/*
 * Reads one record of signed bytes from the /box_data resource into a 59-slot array, then makes
 * slot 0 the gold and each positive later slot a drop. Each drop pairs a Battle.dropTable row with
 * an amount, and its text comes from that row's type, building an Item, WeaponInfo or Card only to
 * read its name.
 */
import java.io.DataInputStream;

public final class BoxInfo {
	/**
	 * Slot i from 1 to 58 holds the amount for dropTable row i-1.
	 */
	private int rawValues[] = null;
	public int gold;
	public int drops[][] = null;
	public String dropTexts[] = null;

	BoxInfo(int boxId) {
		rawValues = new int[59];
		gold = 0;
		drops = null;
		dropTexts = null;
		// A negative id skips loading, so all slots stay 0: no gold and no drops.
		if (boxId >= 0) {
			loadValues("/box_data", boxId);
		}
		buildDrops();
	}

	private void buildDrops() {
		int k = 0;
		int dropCount = 0;
		gold = rawValues[0];
		for (int i = 1; i < rawValues.length; i++) {
			if (rawValues[i] > 0) {
				dropCount++;
			}
		}
		drops = new int[dropCount][2];
		// This second pass fills the exact-size array; if slots 3 and 7 are positive, the rows are
		// {2, n} and {6, m}.
		for (int i = 1; i < rawValues.length; i++) {
			if (rawValues[i] > 0) {
				drops[k][0] = i - 1;
				drops[k][1] = rawValues[i];
				k++;
			}
		}
		dropTexts = new String[drops.length];
		// A dropTable type outside 0 to 4 leaves that text null.
		for (int i = 0; i < drops.length; i++) {
			if (Battle.dropTable[drops[i][0]][0] == 0) { // 金钱
				dropTexts[i] = "得到金钱：" + drops[i][1];
			} else if (Battle.dropTable[drops[i][0]][0] == 1) { // 物品
				Item in = new Item(Battle.dropTable[drops[i][0]][1], drops[i][1]);
				dropTexts[i] = "得到物品：" + in.name + "X" + drops[i][1];
			} else if (Battle.dropTable[drops[i][0]][0] == 2) { // 装备
				WeaponInfo wi = new WeaponInfo(Battle.dropTable[drops[i][0]][1], 0, drops[i][1]);
				dropTexts[i] = "得到装备：" + wi.title + "X" + drops[i][1];
			} else if (Battle.dropTable[drops[i][0]][0] == 3) { // 强化晶石
				dropTexts[i] = "得到强化晶石x" + drops[i][1];
			} else if (Battle.dropTable[drops[i][0]][0] == 4) { // 卡片
				Card cd = new Card(Battle.dropTable[drops[i][0]][1], drops[i][1]);
				dropTexts[i] = "得到卡片:" + cd.displayName + "X" + drops[i][1];
			}
		}
	}

	// 读宝箱数据
	private void loadValues(String filePath, int seq) {
		DataInputStream is = new DataInputStream(getClass().getResourceAsStream(filePath));
		try {
			byte infoBytes[] = new byte[2];
			int idx = 0;
			is.readFully(infoBytes);
			byte dataBytes[][] = new byte[infoBytes[0]][infoBytes[1]];
			int boxData[];
			for (int i = 0; i < dataBytes.length; i++) {
				is.readFully(dataBytes[i]);
			}
			boxData = new int[dataBytes[seq].length];
			for (int i = 0; i < boxData.length; i++) {
				boxData[i] = dataBytes[seq][i];
			}
			for (int i = 0; i < boxData.length; i++) {
				rawValues[idx] = rawValues[idx] + boxData[i];
				idx++;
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
