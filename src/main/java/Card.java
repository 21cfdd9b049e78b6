/*
 * Builds a card from one record of two-byte stats in the card_data resource, with name and
 * description text fetched by the same id. The constructor loads first and then copies stats 0, 1,
 * 5 and 6 and both texts into package fields; a negative id skips loading, leaving zeros and empty
 * strings.
 */
import java.io.DataInputStream;

/* 卡牌实体，从 card_data 中读取属性值。 */
public final class Card {
	private int[] stats = new int[9]; // 卡牌属性值
	private String cardName = ""; // 卡牌名字
	private String cardDescription = ""; // 卡牌说明
	int cardId = 0; // 卡牌编号
	String cardInfo = ""; // 说明文本
	String displayName = ""; // 名字
	int count = 0;
	int cardType = 0; // 效果类型
	int targetSide = 0; // 0己方，否则对方
	int target = 0; // 0单体，否则全体
	int sixthStat = 0;
	public Card(int cardId, int count) {
		this.cardId = cardId;
		this.count = count;
		if (cardId >= 0) {
			loadCard("/card_data", cardId);
		}
		displayName = cardName;
		cardInfo = cardDescription;
		cardType = stats[0];
		targetSide = stats[1];
		target = stats[5];
		sixthStat = stats[6];
	}

	private void loadCard(String resourcePath, int cardId) {
		DataInputStream resourceStream = new DataInputStream(getClass().getResourceAsStream(resourcePath));
		try {
			byte[] header = new byte[2];
			int statIndex = 0;
			cardName = GameUtil.readText("card_name", cardId);
			cardDescription = GameUtil.readText("cardinf_name", cardId);
			resourceStream.readFully(header);
			// Header byte 0 is the record count and byte 1 the stats per record, two bytes each; a
			// header of 3, 4 gives three rows of eight bytes.
			byte[][] cardStats = new byte[header[0]][header[1] << 1];
			for (int index = 0; index < cardStats.length; index++) {
				resourceStream.readFully(cardStats[index]);
			}
			int[] cardValues = new int[cardStats[cardId].length];
			for (int index = 0; index < cardValues.length; index++) {
				cardValues[index] = cardStats[cardId][index];
			}
			// 每个属性由两个字节组成：高位字节左移 7 位再加上低位字节
			for (int index = 0; index < cardValues.length; index++) {
				if (index % 2 == 0) {
					stats[statIndex] = cardValues[index] << 7;
				}
				if (index % 2 == 1) {
					// Bytes 1 then 5 give 128 plus 5, so 133.
					stats[statIndex] += cardValues[index];
					statIndex++;
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			try {
				resourceStream.close();
			} catch (Exception e) {
			}
		}
	}
}
