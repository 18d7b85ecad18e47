/*
 * Holds the static state shared across the game: images, fonts, screen size, text anchors and the
 * story, quest and skill text tables. loadImages fills only the three frame images, the magic bar
 * and the head images. spriteImages and overlayImages are filled one slot at a time while
 * SpriteFrames and TimedFrames draw. Each slot is indexed in step with imagePaths or
 * altImagePaths.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameData {

	public static Image bgImage;
	/** MP值的数量条 */
	public static Image magicBarImage;
	public static Image hpBarImage;
	public static Image iconImage;

	public static boolean paused = false;

	public static String[] codes = {"0","1","10","11","12","2","20","21","22","23","3","30","31","32","4","40","41","42","43","44","50","51","52","53","60","61","62","63","64","65","70","71","72","73","74","9","99","80","81","82","83","84"};
	public static int selectionTick = 0;
	/** spriteImages 的图片路径，按下标延迟加载 */
	public static String[] imagePaths;
	/** overlayImages 的图片路径，按下标延迟加载 */
	public static String[] altImagePaths;

	public static Image[] pressedImages = new Image[3];

	public static Image shadowImage;
	public static Image cursorImage;
	public static Image buttonImage;

	public static Image panelImage;
	public static Image titleImage;
	public static Image logoImage;
	public static Image lifeImage;
	public static Image manaImage;
	public static Image coinImage;

	public static Image scrollImage;
	public static Image frame0Image;
	public static Image frame1Image;
	public static Image frame2Image;
	public static Image cornerImage;
	public static Image mapImage;
	public static Image[] portraitImages = new Image[7];
	public static Image arrowImage;
	public static Image tileImage;
	public static Image dialogImage;
	public static Image selectImage;
	public static Image markImage;
	public static Image starImage;
	public static Image rightImage;
	public static Image leftImage;
	/**
	 * Must have at least as many slots as imagePaths before any SpriteFrames.draw. A null slot
	 * means the image is not loaded yet.
	 */
	public static Image[] spriteImages;
	/**
	 * Same rule as spriteImages, but paired with altImagePaths and filled by TimedFrames.draw.
	 */
	public static Image[] overlayImages;
	/**
	 * Indexed by SingleFrame.imageIndex with no null check or lazy load, so it must be filled
	 * before any SingleFrame.draw.
	 */
	public static Image[] frameImages;
	/**
	 * loadImages fills the three slots from the names "head1", "head2" and "head3".
	 */
	public static Image[] headImages = new Image[3];
	public static Image emblemImage;

	public static boolean dialogueEnabled = true;
	public static int chapter = 0;
	/**
	 * Each row holds three strings, and the story text is the third element.
	 */
	public static String[][] storyTexts = { { "t", "1",
			"初唐时期，妖星降临。一个来自西方世界的魔王现身中土，企图征服这片遥远而神秘的领地。"
					+ "他所到之处生灵涂炭，似乎没有人能阻止。这时候，一位勇士挺身而出，历经艰险，直捣魔王的老巢……" },
			{ "t", "1", "浪宇在激烈的战斗中，奋力一击刺中了魔王，他自己也被魔王所伤，"
					+ "昏迷过去。不知过了多长时间以后，他才悠悠醒来……" },

			{ "t", "1", "宇一剑将僵尸砍为两段，镇长幻化为轻烟飘散。"
					+ "镇长：“谢谢你，解脱了我们。”明云：“……这是怎么回事？”"
					+ "镇长：“本镇的居民们在战乱中都被乱军杀死了，我的冤魂游荡不散，"
					+ "拥有了一种邪恶的法力，白天能将大家凝聚成人形，与常人无异，夜晚却会"
					+ "变成骷髅，失去意识，只能四处游荡，袭击一切活着的生命。”"
					+ "宇：“没想到，战火蔓延，带来如此惨烈的后果。”镇长：“永别了，陌生人。”" },

			{ "t", "1", "你淫了" } };
	public static int selectedOption = -1;
	public static Font titleFont;
	public static Font textFont;
	public static int titleFontHeight;
	public static int textFontHeight;
	/** The anchors passed to drawImage and drawString. */
	public static final int topLeft = Graphics.TOP | Graphics.LEFT;
	public static final int topRight = Graphics.TOP | Graphics.RIGHT;
	public static final int topCenter = Graphics.TOP | Graphics.HCENTER;
	public static final int bottomLeft = Graphics.BOTTOM | Graphics.LEFT;
	public static final int bottomRight = Graphics.BOTTOM | Graphics.RIGHT;
	public static final int baselineLeft = Graphics.BASELINE | Graphics.LEFT;
	public static final int baselineRight = Graphics.BASELINE | Graphics.RIGHT;
	public static final int baselineCenter = Graphics.BASELINE | Graphics.HCENTER;
	/**
	 * VCENTER is valid for drawImage, but MIDP rejects it for drawString with an
	 * IllegalArgumentException, so use this constant only for images.
	 */
	public static final int center = Graphics.VCENTER | Graphics.HCENTER;
	/**
	 * Both screen sizes stay 0 until assigned, so layout math that uses them before then collapses
	 * to the origin.
	 */
	public static int screenHeight;
	public static int screenWidth;

	/**
	 * Loads by name through GraphicsUtil. The loop index starts at 0 and the names start at 1, so
	 * index 2 loads "head3".
	 */
	public final static void loadImages() {
		frame0Image = GraphicsUtil.loadImage("frame0");
		frame1Image = GraphicsUtil.loadImage("frame1");
		frame2Image = GraphicsUtil.loadImage("frame2");
		magicBarImage = GraphicsUtil.loadImage("magicbar");
        for (int index = 0; index < headImages.length; index++) {
			headImages[index] = GraphicsUtil.loadImage("head" + (index + 1));
		}
	}

	/**
	 * The first element of each row is that row's index as a string. Rows "13" to "18" have no
	 * third element, so code that reads a description must check the row length first.
	 */
	public static String[][] questTexts = { { "0", "进入村子调查", "我在海边醒来，忘了自己是谁，正好远处有个村子，去问问看。" },
			{ "1", "与村长对话", "村长让我有问题就问他，那就别客气了。" },
			{ "2", "杀死匪首", "村长让我取回流寇头子的首级，他们的据点就在村子北面。" },
			{ "3", "与王闲对话", "王闲似乎不太喜欢我，不过村长说黑梭岭的路他最熟……" },
			{ "4", "带信给桃瑶", "王闲让我把这封信带给清风镇的桃瑶" },
			{ "5", "调查清风镇", "桃瑶的表现很奇怪，清风镇上一定有什么古怪，最好四处看看" },
			{ "6", "杀死骷髅镇长", "全镇人都变成了骷髅和僵尸，只有杀死妖气来源——镇长，才能摆脱这个噩梦" },
			{ "7", "向长安进发", "从镇南门出去，再沿路向西应该就是长安的方向了" },
			{ "8", "破解法阵", "这个地方有五座山峰，难道有什么规律可循" },
			{ "9", "调查神秘村庄", "法阵被破解后，竟然出现了一个村庄！我得问问情况，找到去长安的路" },
			{ "10", "刺杀妖兽王", "妖兽利用我破解了法阵，包围了村子，只有杀死妖兽王才能解救大家" },
			{ "11", "与紫竹翁对话", "据说紫竹翁就住在长安城北" },
			{ "12", "拿到金蝉蛊", "金蝉蛊是苗寨圣物，一定藏在圣山隐秘之处" },
			{ "13", "穿过沙漠" },
			{ "14", "搜索地宫" },
			{ "15", "击败幻琳" },
			{ "16", "听从神秘声音的指示" },
			{ "17", "挑战自己" },
			{ "18", "击败魔王" }, };
	/**
	 * Each row holds a "1" or "0" flag, then the skill name, then its description.
	 */
	public static String[][] skillTexts = {
			{ "1", "烈焰斩", "火焰伤害，能对一条线的敌人造成伤害" },
			{ "1", "炎煞诀", "对前方扇形范围内敌人造成伤害" },
			{ "0", "测试诀", "对前方扇形范围内敌人造成伤害" } };
}
