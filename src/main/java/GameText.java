// 剧情、对话、商店和菜单文本。
public final class GameText {
	/**
	 * Package-private constructor; all fields are static, so no instance is needed to read them.
	 */
	GameText() {}

	/**
	 * An embedded \n marks where a line breaks inside a single story line.
	 */
	static final String[] storyLines = { "月圆之夜\n但不在紫禁之巅……", "在一个小巷里传来了急促的脚步声,一个书生打扮的人被一个黑衣人截住了去路。",
			"一双妩媚的眼神，转瞬间变成了怒目", "娇小玲珑飒英姿\n眉眼含羞丹唇开\n风卷衣裙葡萄带\n恰似春日百花开",
			"人生在世如身处荆棘林中，心不动则人不妄动，不动则不伤；如心动则人妄动，则伤其身痛其骨，于是体会到世间诸般痛苦……" };
	static final String[] npcLines = { "阿弥陀佛！",
			"客官一路辛苦，您需要住宿吗？小店有上好的客房供您休息，房间通透卫生，床单被褥每天更换。",
			"这家客栈又脏又贵，床单被褥也不知道多久才换一次，要不是附近就此一家，我才不会住呢。",
			"客官有什么吩咐？", "阿弥陀佛！作为一个和尚，没有钟可撞，寂寞寂寞！",
			"我钓了一辈子鱼，从来不用鱼钩。年轻人，你相信吗？", "给些钱吧！",
			"告诉你一个秘密!英雄都是装备撑起来的！嘘,不要告诉别人。",
			"要不要来试试运气？我这里有许多好玩意等着你哦！",
			"行走江湖，安全第一!好药能救您一命呀！花钱买保险，划算！",
			"客官您瞧您身上的东西，太普通啦！我来为您量身打造一款专属物品吧！",
			"少侠来做个武林录登记吧。我可以根据你的当前武林声望来给你登记武林称号或提高你的武林称号等级。",
			"人生淡薄啊!" };
	/**
	 * The quest dialogue arrays questOneLines to questOneFollowUpLines each hold six lines in one
	 * pattern: chat after completion, request, accept, refuse, still waiting, thanks. Keep that
	 * order when editing.
	 */
	static final String[] questOneLines = {
			"过瘾，真想再来几坛子！哈哈，开玩笑！",
			"这什么破地方，想喝几口好酒都没有,听说中原有许多好酒，什么竹叶青啊，杏花村啊，我都想尝尝，兄弟能麻烦你替我找3瓶竹叶青酒来吗？我定有重谢。",
			"好嘞，兄弟，我就在这里等你了，快去快回！", "你不去，我找别人帮忙，我的好东西还不给嘞！",
			"你还没拿来好酒？我在这里等你，你快去快回！", "兄弟果然好本事，小弟这厢有礼了！" };
	static final String[] questTwoLines = {
			"兄弟，是不是也馋了？一块吃点？",
			"这位朋友眼生的紧啊！不是本地人吧？这个破地方没什么好吃的，如果你能找来些五香牛肉、油焖山鸡之类的下酒菜，我是不会亏待你的！哈哈哈哈",
			"兄弟够义气，那我在这里等你！", "没什么兄弟，你要没空我找别人。", "兄弟累不累啊？休息一下再找嘛！",
			"兄弟真行啊！不过我要告诉你一个秘密，旁边的那个李三是个无赖，你可要小心啊！" };
	static final String[] questThreeLines = {
			"你可是我的大恩人啊！您的恩情我永远也报答不完。",
			"俺娘病了，没钱买药，大爷您行行好，帮我找几味药材救救俺娘吧！",
			"您真是个大善人，俺娘的病需要野山参、百灵单各2颗，辛苦大爷了！",
			"哎，俺可真是个命苦的人啊！", "请大爷快点吧！俺娘快撑不住了！", "谢谢大爷了！这下俺娘的病有救了，您的大恩大德我永远都忘不了！" };
	static final String[] questOneFollowUpLines = {
			"真过瘾，真想再来几坛子！哈哈，开玩笑！",
			"朋友，竹叶青可太好喝了，把我肚子的馋虫都给勾出来了，你再帮我找瓶女儿红，杏花村，哦，还有醉八仙来，定有重谢！我保证！",
			"太好了，太好了，这次我绝不食言！", "你就好人做到底，送佛送到西吧！",
			"你还没拿来好酒？我在这里等你，你快去快回！", "兄弟真是够朋友，嘿嘿" };
	/**
	 * Four quest slots: one main quest, then three side quests.
	 */
	static final String[] questNames = { "主线", "支线1", "支线2", "支线3" };
	/**
	 * Entries 0 and 1 are status words for an untaken and a finished task; entries 2 to 5 describe
	 * the tasks of questOneLines, questTwoLines, questThreeLines and questOneFollowUpLines in that
	 * order.
	 */
	static final String[] questTexts = {
			"未接任务",
			"已完成",
			"帮助黄石镇大眼客栈的酒鬼李四，寻找3瓶竹叶青。",
			"帮助黄石镇大眼客栈食客马六，寻找1份五香牛肉、1份油焖山鸡。",
			"帮助黄石镇居民王五，寻找野山参、百灵单各2颗。",
			"帮助黄石镇大眼客栈的酒鬼李四，寻找女儿红、杏花村、醉八仙。" };
	static final String[] bagTabNames = { "武器", "防具", "饰品", "药品" };
	/**
	 * Holds the same four labels as bagTabNames.
	 */
	static final String[] bagTabDescriptions = { "武器", "防具", "饰品", "药品" };
	/**
	 * Seven title menu entries, from starting a new game to quitting.
	 */
	static final String[] titleMenuItems = { "开始游戏", "继续游戏", "音乐设置", "更多游戏", "关于游戏", "操作说明",
			"退出游戏" };
	/**
	 * Each label ends in a full-width colon, ready for a setting value to follow it.
	 */
	static final String[] settingLabels = { "游戏音效：", "帮助提示：" };
	/**
	 * Five in-game system menu entries: save, load, music toggle, help and quit.
	 */
	static final String[] systemMenuItems = { "即时存档", "读取进度", "音乐开关", "游戏帮助", "退出游戏" };
	/**
	 * Five prologue lines spoken in the first person by a narrator.
	 */
	static final String[] prologueLines = {
			"我是百晓生，江湖中不懂兵刃的文人。",
			"有人用兵器杀人，我用笔为他们收尸。",
			"兵器谱是兵器的较量，更是人的对决。",
			"每个人都有自己喜欢的故事，我的故事主角是兵器。",
			"我要讲的不是历史，却是一个真实的故事……" };

	// 以下文本只在初始化时构建，未被使用
	static {
		// Holds ten speaker prefixes; the last is a lone space, the only entry without a colon.
		String[] speakerNames = { "阿诺：", "士兵：", "嬴政：", "樊于期：", "吕不韦：", "李斯：", "王翦：", "王贲：",
				"荆轲：", " " };
		String[] optionMenuItems = { "音乐设置", "保存进度", "读取进度", "退出游戏" };
		String[] dialogueLines = { "你是艾塔斯？", "可怜的家伙，你以为你可以做到你想象的那样。",
				"不用你说，我会这样做的，当我刺穿你那可怜的小咽喉的时候，你就叫不出来了。" };
		String[] pauseMenuItems = { "返回游戏", "操作说明", "游戏设置", "保存退出", "退出游戏" };
		String[] startMenuItems = { "新的游戏", "继续游戏" };
		// Differs from startMenuItems only in its second entry, which states that no save exists.
		String[] startMenuItemsNoSave = { "新的游戏", "没有存档" };
		String[] helpMenuItems = { "游戏信息", "操作说明", "游戏关于" };
	}

}
