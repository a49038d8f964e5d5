/*
 * Runs a game as a screen-state machine that draws into an off-screen buffer which paint copies to
 * the display. A thread started in the constructor ticks every frameDelay milliseconds: it handles
 * the in-game menu itself, and otherwise calls update for the loading, title, menu, text and
 * stage-intro screens. The play screen (state 3) advances one step inside paint through
 * updateGame, which switches on gameMode. Text boxes, key state, image loading and scrolling go
 * through MessageBox dispatch commands, and MessageBox is handed the shared images, texts, font
 * and buffer Graphics. A stage is built by resetStage and loadStage from a tile map and a packed
 * enemy list; each play frame then drains stamina, sets speed, steers, checks tiles, goals and
 * enemy hits, and draws everything at double scale around the player. High scores and the sound
 * and vibrate flags persist in eight record stores through saveRecords and loadRecords.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import kanu.Kanu;

public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Owning midlet; run calls its exit once the loop ends.
	 */
	private static Kanu midlet;

	// Start values of the screen fields; never filled, so every entry is zero.
	private static int[] initValues = new int[60];

	/**
	 * Drawing surface of offscreenImage, shared with MessageBox; most screens draw here, and paint
	 * copies the image to the display at (marginX, marginY).
	 */
	private static Graphics offscreenGraphics;

	private static Image offscreenImage;

	/**
	 * Image slots filled through MessageBox loading and indexed by position: 147 + digit gives a
	 * digit glyph, 68 + the low 7 bits of a tile byte gives a tile, and 1 or 2 is the hit effect.
	 * Slots 157..159 survive every reset that clears the others.
	 */
	private static Image[] images = new Image[160];

	/**
	 * Text table indexed by number in MessageBox box commands and in direct drawString calls; some
	 * entries are ';'-separated option lists and many use '_' as a separator inside the text.
	 * Entry 15 is rebuilt at run time with the score table.
	 */
	private static String[] texts = { "\u58eb\u5175", "\u5175\u957f", "\u526f\u5c06",
			"\u5f97\u5206\u7edf\u8ba1", "\u4f53\u529b", "\u603b\u5206", "\u6682\u505c\u4e2d", "\u4eba",
			"\u6e38\u620f\u7b80\u4ecb\uff1a_\u8fd9\u662f\u4e00\u6b3e\u4ee5\u4e09\u56fd\u65f6\u4ee3\u4e3a\u80cc\u666f\u7684\u52a8\u4f5c\u6e38\u620f\uff0c\u73a9\u5bb6\u4f1a\u5728\u6e38\u620f\u4e2d\u4eb2\u81ea\u4f53\u4f1a\u5230\u5173\u7fbd\u8fc7\u4e94\u5173\u65a9\u516d\u5c06\u8fd9\u6bb5\u4f20\u5947\u6545\u4e8b\u3002"
					+ "\u6e38\u620f\u901f\u5ea6\u548c\u529b\u91cf\u5b8c\u7f8e\u7ed3\u5408\uff0c\u4f7f\u73a9\u5bb6\u65e2\u80fd\u4eab\u53d7\u5230\u6740\u654c\u7684\u75db\u5feb\uff0c\u53c8\u80fd\u6d41\u7545\u7684\u8fdb\u884c\u6e38\u620f\u3002_"
					+ "\u6e38\u620f\u89c4\u5219\uff1a_\u73a9\u5bb6\u9700\u8981\u7075\u6d3b\u7684\u64cd\u4f5c\u6765\u4f7f\u5173\u7fbd\u5728\u4f53\u529b\u8017\u5c3d\u4e4b\u524d\u5230\u8fbe\u6307\u5b9a\u7684\u5730\u70b9\uff0c\u5728\u6cbf\u9014\u4f1a\u6709\u5f88\u591a\u963b\u6321\u5173\u7fbd\u7684\u654c\u4eba"
					+ "\u5728\u8def\u4e0a\u6bcf\u6253\u5012\u654c\u4eba\u90fd\u4f1a\u6062\u590d\u4e00\u70b9\u4f53\u529b\uff0c\u6240\u4ee5\u8981\u60f3\u987a\u5229\u8fc7\u5173\uff0c\u6cbf\u8def\u7684\u654c\u4eba\u8fd8\u662f\u6709\u5fc5\u8981\u6253\u5012\u7684\u3002"
					+ "\u5173\u7fbd\u7684\u79fb\u52a8\u901f\u5ea6\u662f\u5728\u4e0d\u65ad\u53d8\u5feb\u7684\uff0c\u4e0d\u8fc7\u4e00\u65e6\u5173\u7fbd\u649e\u5230\u969c\u788d\u7269\uff0c\u4ed6\u7684\u901f\u5ea6\u5c31\u4f1a\u51cf\u6162\uff0c\u6240\u4ee5\u73a9\u5bb6\u7684\u64cd\u4f5c\u6280\u5de7\u5f88\u91cd\u8981\u3002_"
					+ "\u64cd\u4f5c\u65b9\u6cd5\uff1a_\u65b9\u5411\u952e\u7684\u5de6\u53f3\u548c\u6570\u5b57\u952e\u76844\uff0c6\u53ef\u4ee5\u63a7\u5236\u5173\u7fbd\u6309\u9006\u65f6\u9488\u6216\u987a\u65f6\u9488\u8fdb\u884c\u8f6c\u5411\u3002_"
					+ "\u65b9\u5411\u952e\u4e2d\u5fc3\u786e\u5b9a\u952e\u548c\u6570\u5b57\u952e\u76848\uff0c\u53ef\u4ee5\u51cf\u6162\u5173\u7fbd\u7684\u79fb\u52a8\u901f\u5ea6\u3002_\u5de6\u8f6f\u952e\u53ef\u4ee5\u6682\u505c\u3002_\u53f3\u8f6f\u952e\u53ef\u4ee5\u8c03\u51fa\u9000\u51fa\u83dc\u5355\u3002_"
					+ "\u5173\u4e8e\uff1a_\u793a\u4f8b\u53d1\u884c\u5546_\u793a\u4f8b\u6807\u8bed_www.publisher.example_\u5ba2\u670d\u7535\u8bdd\uff1a000-00000000_service@publisher.example_\u5185\u5bb9\u63d0\u4f9b\uff1a_\u793a\u4f8b\u5de5\u4f5c\u5ba4",
			";\u53d6\u6d88;\u9000\u51fa;",
			";\u7ee7\u7eed\u6e38\u620f;\u6e38\u620f\u5e2e\u52a9;\u58f0\u97f3\u8bbe\u5b9a;\u56de\u4e3b\u83dc\u5355;\u9000\u51fa\u6e38\u620f;",
			";\u5f00\u59cb\u6e38\u620f;\u6e38\u620f\u5e2e\u52a9;\u6392\u884c\u699c;\u58f0\u97f3\u8bbe\u5b9a;\u9000\u51fa\u6e38\u620f;",
			"\u4e1c\u6c49\u672b\u5e74\uff0c\u732e\u5e1d\u65e0\u80fd\uff0c\u4e1e\u76f8\u66f9\u64cd\u9a7b\u5175\u90fd\u57ce\u8bb8\u660c\u5984\u56fe\u631f\u5929\u5b50\u4ee5\u4ee4\u8bf8\u4faf\uff0c\u5317\u65b9\u8881\u7ecd\u81ea\u6043\u5175\u5f3a\u9a6c\u58ee\uff0c\u5404\u8def\u8bf8\u4faf\u96c4\u8e1e\u5175\u529b\u5404\u6301\u4e00\u65b9\u3002"
					+ "\u6c9b\u53bf\u4e00\u5f79\uff0c\u5173\u7fbd\u4e3a\u4e86\u4fdd\u5168\u4e3b\u516c\u5218\u5907\u7684\u5bb6\u5c0f\uff0c\u8f6c\u800c\u6295\u9760\u66f9\u64cd\u65d7\u4e0b\uff0c\u5e76\u4e3a\u5176\u8bdb\u8881\u7ecd\u5927\u5c06\u989c\u826f\u3001\u6587\u4e11\uff0c\u96c4\u5a01\u5173\u5185\u3002"
					+ "\u6570\u65e5\u4e4b\u540e\uff0c\u6c49\u5bff\u4ead\u4faf\u542c\u95fb\u4e3b\u516c\u5218\u5907\u5b89\u624e\u6c5d\u5357\uff0c\u9042\u51b3\u5b9a\u6295\u5954\u800c\u53bb\u3002",
			";\u5f00\u542f;\u5173\u95ed\u25cb;", ";\u5f00\u542f\u25cb;\u5173\u95ed;",
			";1\u4f4d 00000000;2\u4f4d 00000000;3\u4f4d 00000000;",
			"\u96be\u6613\u5ea6\u9009\u62e9;\u521d\u7d1a;\u4e2d\u7d1a;\u9ad8\u7d1a;",
			";\u58f0\u97f3\u8bbe\u5b9a;\u9707\u52a8\u8bbe\u5b9a;", "\u8d44\u6e90\u8f7d\u5165\u4e2d...",
			"\u66f9\u64cd\uff1a_\u4e91\u957f\u4f55\u6545\u6025\u7740\u79bb\u53bb\uff1f",
			"\u5173\u7fbd\uff1a_\u4e1e\u76f8\uff0c\u5173\u67d0\u5df2\u5f97\u77e5\u6545\u4e3b\u5218\u5907\u73b0\u5728\u4f4f\u624e\u6c5d\u5357\uff0c\u4f46\u8bf7\u4e1e\u76f8\u4f9d\u5c0a\u627f\u8bfa\uff0c\u4efb\u6211\u524d\u53bb\u6295\u5954\uff0c\u5728\u6b64\u5c01\u91d1\u6302\u5370\uff0c\u5411\u4e1e\u76f8\u544a\u8f9e\u3002",
			"\u66f9\u64cd\uff1a_\u6211\u8a00\u65e2\u51fa\uff0c\u51b3\u4e0d\u98df\u8a00\uff01\u671b\u4e91\u957f\u653e\u5fc3\u79bb\u53bb\u3002",
			"\u5b54\u79c0\uff1a_\u6765\u5c06\u4f55\u4eba\uff1f",
			"\u5173\u7fbd\uff1a_\u6c49\u5bff\u4ead\u4faf\u5173\u7fbd\u5173\u4e91\u957f\u662f\u4e5f\uff0c\u4e43\u6295\u5954\u65e7\u4e3b\u5218\u5907\u800c\u53bb\uff0c\u671b\u5c06\u519b\u653e\u6211\u8fc7\u5173\u3002",
			"\u5b54\u79c0\uff1a_\u5982\u82e5\u8fc7\u5173\uff0c\u987b\u8ba9\u672b\u5c06\u7980\u660e\u4e1e\u76f8\u65b9\u53ef\uff0c\u5426\u5219\u4f11\u602a\u6211\u67aa\u4e0b\u65e0\u60c5\u3002",
			"\u5173\u7fbd\uff1a_\u5c06\u519b\u5f53\u771f\u4e0d\u5bb9\u4e91\u957f\u8fc7\u5173\uff1f\uff01",
			"\u5b54\u79c0\uff1a_\u6c5d\u8981\u8fc7\u5173\uff0c\u4ea6\u53ef\uff0c\u9700\u7559\u4e0b\u8001\u5c0f\u4e3a\u8d28 \uff01",
			"\u535e\u559c\uff1a_\u5c06\u519b\u540d\u9707\u5929\u4e0b\uff0c\u8c01\u4e0d\u656c\u4ef0\uff01 \u4eca\u5f52\u7687\u53d4\uff0c\u8db3\u89c1\u5fe0\u4e49\uff01\u4f46\u6055\u672a\u5f97\u4e1e\u76f8\u547d\u4ee4\uff0c\u4e0d\u80fd\u5bb9\u5c06\u519b\u8fc7\u5173\u3002",
			"\u5173\u7fbd\uff1a_\u5b54\u79c0\u963b\u6211\u8fc7\u5173\u5df2\u7ecf\u88ab\u6211\u6240\u8bdb\uff0c\u4f60\u4e5f\u60f3\u6b65\u5176\u540e\u5c18\u4e48\uff1f",
			"\u535e\u559c\uff1a_\u5927\u80c6\uff01\u6c5d\u4ee5\u4e3a\u6211\u4f1a\u50cf\u5b54\u79c0\u822c\u65e0\u80fd\u4e4e\uff1f\uff01",
			"\u5173\u7fbd\uff1a_\u543e\u6c49\u5bff\u4ead\u4faf\u5173\u67d0\uff0c\u6562\u501f\u8fc7\u8def\u3002",
			"\u97e9\u798f\uff1a_\u6709\u66f9\u4e1e\u76f8\u6587\u51ed\u5426\uff1f",
			"\u5173\u7fbd\uff1a_\u4e0d\u66fe\u8ba8\u5f97 \u3002",
			"\u97e9\u798f\uff1a_\u543e\u5949\u627f\u76f8\u94a7\u547d\uff0c\u9547\u5b88\u6b64\u5730\uff0c\u4e13\u95e8\u76d8\u67e5\u5f80\u6765\u5978\u7ec6\u3002\u82e5\u65e0\u6587\u51ed\uff0c\u5373\u662f\u8d3c\u4eba\u3002",
			"\u5173\u7fbd\uff1a_\u543e\u6c49\u5bff\u4ead\u4faf\u5173\u67d0\uff0c\u6562\u501f\u8fc7\u8def\u3002",
			"\u5b5f\u5766\uff1a_\u6709\u66f9\u4e1e\u76f8\u6587\u51ed\u5426\uff1f",
			"\u5173\u7fbd\uff1a_\u4e0d\u66fe\u8ba8\u5f97 \u3002",
			"\u5b5f\u5766\uff1a_\u543e\u5949\u627f\u76f8\u94a7\u547d\uff0c\u9547\u5b88\u6b64\u5730\uff0c\u4e13\u95e8\u76d8\u67e5\u5f80\u6765\u5978\u7ec6\u3002\u82e5\u65e0\u6587\u51ed\uff0c\u5373\u662f\u8d3c\u4eba\u3002",
			"\u738b\u690d\uff1a_\u5927\u80c6\u5173\u7fbd\uff01\u4e1e\u76f8\u5f85\u4f60\u4e0d\u8584\uff0c\u4f60\u7adf\u7136\u80cc\u53db\u4e1e\u76f8\uff0c\u8fd8\u6740\u6211\u6570\u5c06\u3002",
			"\u5173\u7fbd\uff1a_\u5176\u5b9e\u6211\u4e0d\u60f3\u6740\u4ed6\u4eec\uff0c\u5948\u4f55\u903c\u6211\u51fa\u624b\u3002",
			"\u738b\u690d\uff1a_\u8001\u5339\u592b\uff0c\u6211\u8981\u8ddf\u4f60\u51b3\u4e00\u6b7b\u6218\u3002",
			"\u79e6\u742a\uff1a_\u5c06\u519b\u4eca\u6b32\u4f55\u5f80\uff1f",
			"\u5173\u7fbd\uff1a_\u6211\u6b32\u6295\u6cb3\u5317\u53bb\u5bfb\u5144\u957f\u5218\u7384\u5fb7\uff0c\u656c\u6765\u501f\u8fc7\u3002",
			"\u79e6\u742a\uff1a_\u5c06\u519b\u53ef\u6709\u4e1e\u76f8\u7684\u901a\u5173\u6587\u4e66\uff1f",
			"\u5173\u7fbd\uff1a_\u884c\u4e4b\u4ed3\u4fc3\uff0c\u4e0d\u66fe\u53d6\u5f97\u3002",
			"\u79e6\u742a\uff1a_\u6211\u5949\u590f\u4faf\u5c06\u519b\u4e4b\u4ee4\uff0c\u9547\u5b88\u5173\u9698\uff0c\u6055\u672b\u5c06\u4e0d\u80fd\u8ba9\u4f60\u8fc7\u5173\uff01",
			"\u5173\u7fbd\uff1a_\u4f60\u53ef\u77e5\u4e00\u8def\u4e4b\u4e0a\u6211\u65a9\u6740\u4e86\u591a\u5c11\u5927\u5c06\uff1f",
			"\u79e6\u742a\uff1a_\u4f60\u53ea\u6740\u5f97\u65e0\u540d\u5c0f\u5c06\uff0c\u6740\u5f97\u4e86\u6211\u4e48\uff1f",
			"\u5173\u7fbd\uff1a_\u4f60\u53c8\u80fd\u4e0e\u989c\u826f\u3001\u6587\u4e11\u76f8\u6bd4\u4e48?",
			"\u4e1c\u5cad\u5173 1", "\u4e1c\u5cad\u5173 2", "\u6c5c\u6c34\u5173 1", "\u6c5c\u6c34\u5173 2",
			"\u6d1b\u9633\u57ce", "\u8365\u9633\u4e1c", "\u8365\u9633\u5317", "\u6ed1\u5dde 1", "\u6ed1\u5dde 2",
			"\u5173\u7fbd\u7eb5\u9a6c\u63d0\u5200\uff0c\u4e0d\u7b54\u8bdd\uff0c\u76f4\u53d6\u5b54\u79c0\uff0c\u4e24\u9a6c\u76f8\u4ea4\uff0c\u53ea\u662f\u4e00\u4e2a\u56de\u5408\uff0c\u94a2\u5200\u8d77\u5904\uff0c\u5b54\u79c0\u5c38\u9996\u5df2\u6a2a\u4e8e\u9a6c\u4e0b\u3002\u4f17\u519b\u58eb\u754f\u4e8e\u795e\u5a01\uff0c\u4ff1\u62dc\u4e8e\u9a6c\u524d\u3002",
			"\u4e8c\u4eba\u8bdd\u4e0d\u6295\u673a\uff0c\u535e\u559c\u6697\u53d6\u98de\u9524\u63b7\u6253\u5173\u516c\u3002\u5173\u516c\u7528\u5200\u9694\u5f00\u9524\uff0c\u8d76\u5c06\u5165\u53bb\uff0c\u4e00\u5200\u5288\u535e\u559c\u4e3a\u4e24\u6bb5\u3002\u5b88\u519b\u56db\u6563\u5954\u9003\uff0c\u5173\u7fbd\u7eb5\u9a6c\u8fc7\u5173\u3002",
			"\u97e9\u798f\u89c1\u5173\u7fbd\u50ac\u9a6c\u4e0a\u524d\uff0c\u6389\u5934\u5c31\u8d70\uff0c\u5173\u7fbd\u624b\u8d77\u5200\u843d\uff0c\u5e26\u5934\u8fde\u80a9\uff0c\u5c06\u5176\u65a9\u4e8e\u9a6c\u4e0b\u3002\u968f\u540e\u6740\u6563\u4f17\u519b\uff0c\u4fdd\u8f66\u7ee7\u7eed\u524d\u884c\u3002",
			"\u5173\u7fbd\u6012\u66f0\uff1a\u201c\u4e1c\u5cad\u5b54\u79c0\uff0c\u5c1a\u88ab\u543e\u6740\u3002\u6c5d\u4ea6\u5bfb\u6b7b\uff01\u201d\u50ac\u9a6c\u4e0a\u524d\uff0c\u53ea\u4e00\u5200\u5373\u5c06\u8499\u5766\u65a9\u6210\u4e24\u6bb5\u3002",
			"\u738b\u690d\u62cd\u9a6c\u633a\u67aa\uff0c\u5f84\u5954\u5173\u516c\uff0c\u88ab\u5173\u516c\u62e6\u8170\u4e00\u5200\uff0c\u780d\u4e3a\u4e24\u6bb5\u3002\u65c1\u89c2\u8005\u65e0\u4e0d\u9b42\u98de\u9b44\u6563\u3002",
			"\u79e6\u742a\u5927\u6012\uff0c\u7eb5\u9a6c\u63d0\u5200\uff0c\u76f4\u53d6\u5173\u516c\u3002\u4e8c\u9a6c\u76f8\u4ea4\uff0c\u53c8\u53ea\u4e00\u4e2a\u56de\u5408\uff0c\u5173\u516c\u5200\u8d77\uff0c\u79e6\u742a\u5934\u843d\u3002\u5173\u7fbd\u73af\u987e\u5468\u906d\u519b\u58eb\uff0c\u5927\u559d\u4e00\u58f0\uff1a\u201c\u901f\u5907\u8239\u53ea\uff0c\u9001\u6211\u6e21\u6cb3\u3002\u201d",
			"\u4e00\u8def\u4e4b\u4e0a\uff0c\u5173\u7fbd\u8fc7\u4e94\u5173\u65a9\u516d\u5c06\uff0c\u7ec8\u4e8e\u6e21\u8fc7\u9ec4\u6cb3\uff0c\u51b2\u7834\u66f9\u64cd\u7684\u8f96\u5730\u3002\u6b63\u6240\u8c13\uff1a\u201c\u6302\u5370\u5c01\u91d1\u8f9e\u6c49\u76f8\uff0c\u5bfb\u5144\u9065\u671b\u8fdc\u9014\u8fd8\u3002\u9a6c\u9a91\u8d64\u5154\u884c\u5343\u91cc\uff0c\u5200\u5043\u9752\u9f99\u51fa\u4e94\u5173\u3002\u5fe0\u4e49\u6168\u7136\u51b2\u5b87\u5b99\uff0c\u82f1\u96c4\u4ece\u6b64\u9707\u6c5f\u5c71\u3002\u72ec\u884c\u65a9\u5c06\u5e94\u65e0\u654c\uff0c\u4eca\u53e4\u7559\u9898\u7ff0\u58a8\u95f4\u3002\u201d",
			"\u4efb\u52a1\u5931\u8d25\u3002" };

	/**
	 * One shared Player for music; playMusic replaces it and stopMusic stops and closes it.
	 */
	private static Player music;

	private static Font font;

	/**
	 * Loop thread started at the end of the constructor; it runs run until running turns false.
	 */
	public static Thread gameThread;

	/**
	 * Remaining part of frameDelay to sleep on this tick, computed in run.
	 */
	private static long sleepTime = 0L;

	/**
	 * Start time of the previous tick, set by run after each sleep.
	 */
	private static long frameStart = 0L;

	private MessageBox messageBox;

	/**
	 * Player position in world units; tiles are 20 units and the view draws the world at double
	 * scale.
	 */
	private int playerX = 0;

	private int playerY = 0;

	/**
	 * Position from before this frame's move, so checkCollision can undo it; resetStage sets -1.
	 */
	private int prevX = -1;

	private int prevY = -1;

	/**
	 * Map size in tiles, reloaded by resetStage; mapData is read row-major as row * mapWidth +
	 * column.
	 */
	private int mapWidth = 40;

	private int mapHeight = 180;

	/**
	 * Camera tile column and row, with offsetX and offsetY as the remainder inside that tile;
	 * drawMap recomputes all four each drawn frame.
	 */
	private int tileCol = 0;

	private int tileRow = 0;

	private int offsetX = 0;

	private int offsetY = 0;

	/**
	 * Tiles drawn across and down, recomputed by drawMap from the display size.
	 */
	private int viewCols = 0;

	private int viewRows = 0;

	/**
	 * World position of the view's top-left corner, set by drawMap so the player sits near the
	 * centre; drawMonsters and drawHitEffect subtract it as well.
	 */
	private int cameraX = 0;

	private int cameraY = 0;

	/**
	 * Device display size from getWidth and getHeight, used for view centres, as opposed to
	 * canvasWidth and canvasHeight, which size the buffer.
	 */
	private int screenWidth = 0;

	private int screenHeight = 0;

	/**
	 * Heading 0..15 into dirX and dirY; steering changes it by 2, so during play it stays even.
	 */
	private int direction = 0;

	private int[] dirY = { -1000, -923, -707, -387, 0, 387, 707, 923, 1000, 923, 707, 387,
			0, -387, -707, -923 };

	private int[] dirX = { 0, 387, 707, 923, 1000, 923, 707, 387, 0, -387, -707, -923,
			-1000, -923, -707, -387 };

	/**
	 * Raw acceleration counter; updateSpeed raises it by 1 per frame and maps it through
	 * distanceTable to speedIndex.
	 */
	private int speed = 0;

	/**
	 * Thresholds for speed: speedIndex is the position of the largest entry not above speed, and
	 * speedIndex is the step length per frame. Gaps grow by one up to 20 and are 11 from index 21
	 * on, so early frames gain steps fast. Example: speed 50 lies between 46 and 56, giving
	 * speedIndex 10.
	 */
	private int[] distanceTable = { 0, 1, 2, 4, 7, 11, 16, 22, 29, 37, 46, 56, 67, 79,
			92, 106, 121, 137, 154, 172, 191, 211, 222, 233, 244, 255, 266, 277, 288 };

	/**
	 * Set by hideNotify and cleared by showNotify; while true, run skips its whole tick body.
	 */
	public boolean hidden = false;

	/**
	 * Clearing it ends run's loop, which then exits the midlet.
	 */
	public boolean running = true;

	/**
	 * Set when states 5 or 15 are opened from the in-game menu, so they return to play (state 3)
	 * instead of the main menu and do not redraw image 0 first.
	 */
	public boolean pendingReturn = false;

	/**
	 * Image slot per enemy type from the packed enemy data; slot 41 entries alternate with slot 42
	 * each frame.
	 */
	private int[] spriteIds = { 21, 27, 33, 21, 27, 3, 55, 56, 134, 135, 136, 137, 138,
			139, 140, 141, 142, 143, 144, 41, 41, 41, 41, 41, 41 };

	/**
	 * Points per counted hit for enemy types 0, 1 and 2 on the results screen.
	 */
	private int[] scoreSteps = { 10, 20, 40 };

	/**
	 * Four values per stage (left, top, right, bottom in world units) indexed stage * 4; stage 0
	 * is all zero and stage 1 is 190,0 to 230,60.
	 */
	private int[] goalBoxes = {
			0, 0, 0, 0, 190, 0, 230, 60, 200, 40, 240, 138, 70, 0, 110, 60, 620, 40, 680,
			120, 140, 110, 200, 180, 620, 80, 680, 120, 220, 120, 280, 160, 510, 400, 550,
			435, 120, 60, 180, 140 };

	/**
	 * Same layout for the second goal area; only stage 5 has one, 1400,120 to 1460,180.
	 */
	private int[] secondGoalBoxes = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 1400, 120, 1460, 180, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Current speed step: the world units moved per frame, also counted down while bouncing off a
	 * solid tile.
	 */
	private int speedIndex = 0;

	/**
	 * 1 for this frame when the key test with mask 65792 succeeds or when stamina is zero;
	 * updateSpeed then sheds speed instead of gaining it.
	 */
	private int coasting = 0;

	/**
	 * 1 after hitting a solid tile; updateGame then runs its bounce branch instead of normal
	 * movement until the bounce ends.
	 */
	private int blocked = 0;

	/**
	 * Lets checkCollision add its extra step back only on the first frame of a block.
	 */
	private int wasBlocked = 0;

	/**
	 * Frame counter for two-frame animation (animTick % 2), reset on mode changes; checkHits reads
	 * zero as a first tick.
	 */
	private int animTick = 0;

	/**
	 * Sub-step of multi-frame sequences such as the opening screen and the mode 3 message; reset
	 * by resetStage.
	 */
	private int stepIndex = 0;

	/**
	 * Frame toggle for the opening screen's alternating images 43 and 44; resetStage starts stage
	 * 9 at -40 and other stages at 0.
	 */
	private int blinkCounter = 0;

	/**
	 * Stream reused by loadStage for each resource it reads.
	 */
	private static DataInputStream dataStream;

	/**
	 * Tile bytes of the current stage: bit 0x80 marks a solid tile and the low 7 bits select image
	 * 68 + value.
	 */
	private byte[] mapData;

	/**
	 * Three ints per enemy slot (x, y, type) for 1500 slots, filled by loadStage and moved by
	 * moveMonsters.
	 */
	private int[] spriteData;

	/**
	 * Font metrics from the constructor; drawResults spaces rows by at least 12.
	 */
	public int lineHeight;

	public int charWidth;

	/**
	 * 1 while play is paused; updateGame then only draws the pause info.
	 */
	private int paused;

	/**
	 * Score of the current run, counted up on the results screen and capped at 599999 so six digit
	 * images fit.
	 */
	private int score;

	/**
	 * Hits per enemy type 0..2, plus entry 3, set to stamina / 5 on the results screen as a bonus
	 * row.
	 */
	private int[] killCounts;

	/**
	 * Counted-so-far value of each of the four result rows; entry 4 is the row now counting, and 4
	 * means all rows are done.
	 */
	private int[] progress;

	/**
	 * Top three scores, highest first.
	 */
	private int[] highScores;

	/**
	 * Range 0..1000: drained every play frame, raised by hits, shown as the HUD bar.
	 */
	private int stamina;

	/**
	 * Picks which of four slash lines drawHud draws, as hitCount % 4.
	 */
	private int hitCount;

	/**
	 * Record store names: two per high score (high and low four digits), then the vibrate and
	 * soundOff flags.
	 */
	public String[] recordNames;

	/**
	 * 1 mutes music; playMusic does nothing while it is set.
	 */
	private int soundOff;

	/**
	 * Read and written only by loadRecords and saveRecords.
	 */
	private int vibrate;

	/**
	 * Sub-mode of screen state 3: 0 opening, 1 play, 2 results, 3 out-of-stamina message, 4 back
	 * to title, 5 and 9 final text, 6 goal dialogue, 7 input only, 8 stage end text.
	 */
	private int gameMode;

	/**
	 * Mode seen by the previous updateGame call, so each mode can run its set-up once on entry.
	 */
	private int lastGameMode;

	/**
	 * Current stage, 1..9 during play and 0 before the first; per-stage tables use it directly,
	 * dialogue tables use stage - 1.
	 */
	private int stage;

	/**
	 * Image slot per heading for the moving frames, alternating with the next slot; frameImagesB
	 * gives the slot shown while a slash is active.
	 */
	private int[] frameImagesA;

	private int[] frameImagesB;

	/**
	 * Per enemy slot: -1 waiting, 0..15 knocked away along that heading, 16 removed after leaving
	 * the view.
	 */
	private int[] monsterStates;

	/**
	 * Slash step: -1 none, 0 and 1 drawn by drawHud, then back to -1.
	 */
	private int attackPhase;

	/**
	 * Consecutive frames with zero stamina; 20 ends the run, and any nonzero value when results
	 * finish sends the game to the title.
	 */
	private int idleTicks;

	/**
	 * 0, 1 or 2 from the difficulty menu; sets stamina drain, stamina gained per hit and top
	 * speed.
	 */
	private int difficulty;

	/**
	 * Asks paint to draw the pause info on the display once while prevScreenState is 3.
	 */
	private int repaintFlag;

	/**
	 * Runs completed through the final text; it is added to every frame's stamina drain, so each
	 * clear makes the next run harder.
	 */
	private int clearCount;

	/**
	 * Top-level screen: 1 loading, 2 title, 3 play, 5 long text box 8, 6 in-game menu, 8 main
	 * menu, 10 score table, 11 difficulty, 15 sound setting, 17 opening, 18 stage intro, -1 after
	 * a loading failure.
	 */
	public int screenState;

	/**
	 * Step inside the current screen, reset to 0 by update whenever screenState changes.
	 */
	public int stateStep;

	/**
	 * Screen seen by the previous update call; it also records where the in-game menu was opened
	 * from, so option 1 can return there.
	 */
	public int prevScreenState;

	public int frameCount;

	/**
	 * 0 until paint has cleared the display once.
	 */
	public int firstFrame;

	/**
	 * Milliseconds per tick; run replaces 0 with 100.
	 */
	public int frameDelay;

	/**
	 * Buffer height; the constructor fixes the buffer at 176 by 204.
	 */
	public int canvasHeight;

	public int canvasWidth;

	/**
	 * Inner area that the margins are computed against.
	 */
	public int innerWidth;

	public int innerHeight;

	/**
	 * Offset at which paint places the buffer on the display.
	 */
	public int marginY;

	public int marginX;

	/**
	 * World position of the last hit, drawn once by drawHitEffect.
	 */
	public int[] hitPosition;

	public boolean showHitEffect;

	/**
	 * Next line within the current dialogue; lastDialogueLine keeps the line on screen for
	 * scrolling.
	 */
	public byte dialogueLine;

	public byte lastDialogueLine;

	/**
	 * Goal reached: 1 first area, 2 second; selects the dialogue, the end text and the next stage.
	 */
	public byte goalKind;

	/**
	 * While true, the key test 262144 in state 3 does not toggle pause.
	 */
	public boolean pauseLocked;

	/**
	 * Track now playing, or -1; playMusic skips a request for the same track, so calling it every
	 * tick does not restart it.
	 */
	public int currentMusic;

	/**
	 * Text index of the box on screen, passed back to the scroll commands.
	 */
	private int boxText;

	public GameCanvas(Kanu owner) {
		this.mapData = new byte[16 * 512];
		this.spriteData = new int[50 * 30 * 3];
		this.paused = 0;
		this.score = 0;
		this.killCounts = new int[4];
		this.progress = new int[5];
		this.highScores = new int[3];
		this.stamina = 1000;
		this.hitCount = 0;
		this.recordNames = new String[] { "rankAA", "rankA", "rankBB", "rankB", "rankCC",
				"rankC", "VIB", "SNDOFF" };
		this.soundOff = 0;
		this.vibrate = 0;
		this.gameMode = 0;
		this.lastGameMode = -1;
		this.stage = 0;
		this.frameImagesA = new int[] { 7, 7, 65, 58, 58, 58, 62, 4, 4, 4, 15, 11, 11,
				11, 18, 7 };
		this.frameImagesB = new int[] { 6, 6, 64, 57, 57, 57, 61, 3, 3, 3, 14, 10, 10, 10,
				17, 6 };
		this.monsterStates = new int[50 * 30];
		this.attackPhase = -1;
		this.idleTicks = 0;
		this.difficulty = 0;
		this.repaintFlag = 0;
		this.clearCount = 0;
		// initValues holds only zeros, so these start at 0 before the fixed sizes below.
		this.screenState = initValues[0];
		this.stateStep = initValues[1];
		this.prevScreenState = initValues[2];
		this.frameCount = initValues[3];
		this.firstFrame = initValues[4];
		this.frameDelay = initValues[5];
		this.innerWidth = initValues[10];
		this.innerHeight = initValues[11];
		this.canvasWidth = initValues[12];
		this.canvasHeight = initValues[13];
		this.marginX = initValues[14];
		this.marginY = initValues[15];
		this.hitPosition = new int[2];
		this.showHitEffect = false;
		this.goalKind = 1;
		this.pauseLocked = false;
		this.currentMusic = -1;
		this.boxText = 0;
		// Full-screen mode is set before getWidth and getHeight are read below.
		this.setFullScreenMode(true);
		midlet = owner;
		this.innerWidth = 176;
		this.innerHeight = 205;
		this.canvasWidth = 176;
		this.canvasHeight = 204;
		// Both margins are 0: (176 - 176) / 2 = 0, and (204 - 205) / 2 = -1 / 2, which Java
		// truncates to 0.
		this.marginX = (this.canvasWidth - this.innerWidth) / 2;
		this.marginY = (this.canvasHeight - this.innerHeight) / 2;
		this.screenWidth = this.getWidth();
		this.screenHeight = this.getHeight();
		offscreenImage = Image.createImage(this.canvasWidth, this.canvasHeight);
		offscreenGraphics = offscreenImage.getGraphics();
		offscreenGraphics.setColor(0, 0, 0);
		offscreenGraphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		offscreenGraphics.setFont(font);
		// Width of one full-width character, used by drawPauseInfo to centre its heading.
		this.charWidth = font.stringWidth("\u554a");
		this.lineHeight = font.getHeight();
		font.stringWidth("0");
		// Loading state first; the thread started last picks it up.
		this.screenState = 1;
		// MessageBox gets the same images array, texts, font and buffer, so images it loads land
		// in this class's slots.
		this.messageBox = new MessageBox();
		this.messageBox.images = images;
		this.messageBox.strings = texts;
		this.messageBox.font = font;
		this.messageBox.graphics = offscreenGraphics;
		// The loop starts only after every field above is set.
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Resumes music when the canvas becomes visible, except on the results screen (mode 2) or with
	 * sound off; player errors end the call quietly.
	 */
	public final void showNotify() {
		this.hidden = false;
		if (this.gameMode == 2) {
			return;
		}
		try {
			if (music != null && this.soundOff == 0)
				music.start();
		} catch (Exception error) {
			return;
		}
	}

	public final void hideNotify() {
		// Losing visibility during play opens the in-game menu (box 10) unless a message mode (3,
		// 6, 8 or 9) is showing; music stops in every case.
		if (this.screenState == 3)
			if (this.gameMode != 8)
				if (this.gameMode != 9)
					if (this.gameMode != 3)
						if (this.gameMode != 6) {
							// Keeping state 3 here lets menu option 1 resume play.
							this.prevScreenState = this.screenState;
							this.screenState = 6;
							this.stateStep = 0;
							this.messageBox.dispatch(MessageBox.CMD_SET_BOX, 10, 0);
							this.messageBox.dispatch(MessageBox.CMD_DRAW_BOX, 10, 0);
							this.repaint();
						}
		this.hidden = true;
		try {
			if (music != null)
				music.stop();
		} catch (Exception error) {
			return;
		}
	}

	/**
	 * Draws pending overlays, advances play, blackens the margins on other screens and copies the
	 * buffer to the display; anchor 20 is TOP | LEFT.
	 */
	public final void paint(Graphics dstGraphics) {
		dstGraphics.setFont(font);
		// Pause info goes straight onto the display once, while the menu sits over play.
		if (this.repaintFlag == 1 && this.prevScreenState == 3) {
			this.repaintFlag = 0;
			this.drawPauseInfo(dstGraphics);
		}
		// After the title screen this resets the run counters and draws image 0 directly on the
		// display.
		if (this.prevScreenState == 2) {
			this.repaintFlag = 0;
			this.gameMode = 0;
			this.stage = 0;
			this.blinkCounter = 0;
			this.stepIndex = 0;
			this.animTick = 0;
			dstGraphics.drawImage(images[0], this.marginX, this.marginY, 20);
		}
		// Play mode advances inside paint, so one game step happens per serviced repaint. Mode 4
		// clears the score already put in the table, frees every image slot except 157..159,
		// reloads slot 0 and returns to the title.
		if (this.screenState == 3)
			if (this.gameMode == 4) {
				// Clears the score only after handleInput has already added it to the high scores.
				this.score = 0;
				for (int n = 0; n < 160; ++n)
					if (n < 157 || n > 159)
						if (images[n] != null)
							images[n] = null;
				// References are dropped before gc so memory is free before image 0 is reloaded.
				System.gc();
				this.messageBox.loadImage(0);
				this.screenState = 2;
				offscreenGraphics.setColor(0, 0, 0);
				offscreenGraphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
				offscreenGraphics.drawImage(images[0], 0, 0, 20);
			} else
				this.updateGame(offscreenGraphics);
		else {
			// Other screens blacken the side and top margins on the display; with zero margins
			// these rectangles have zero width or height.
			dstGraphics.setColor(0, 0, 0);
			dstGraphics.fillRect(0, 0, this.marginX, this.canvasHeight);
			dstGraphics.fillRect(this.canvasWidth - this.marginX, 0, this.marginX,
					this.canvasHeight);
			dstGraphics.fillRect(this.marginX, 0, this.innerWidth * 2, this.marginY);
		}
		// The first paint clears the whole display.
		if (this.firstFrame == 0) {
			this.firstFrame = 1;
			dstGraphics.setColor(0, 0, 0);
			dstGraphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
		}
		// The menu box is redrawn every paint; the display is cleared first unless the menu was
		// opened from play, which keeps play visible behind it.
		if (this.screenState == 6) {
			if (this.prevScreenState != 3) {
				dstGraphics.setColor(0, 0, 0);
				dstGraphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
				dstGraphics.fillRect(this.canvasWidth - this.marginX, 0, this.marginX,
						this.canvasHeight);
				dstGraphics.fillRect(this.marginX, 0, this.innerWidth * 2, this.marginY);
				dstGraphics.fillRect(this.marginX,
						this.canvasHeight - this.marginY, this.innerWidth * 2,
						this.marginY);
			}
			this.messageBox.dispatch(MessageBox.CMD_DRAW_BOX, 10, 0);
		}
		// The buffer is copied last, over anything drawn above.
		dstGraphics.drawImage(offscreenImage, this.marginX, this.marginY, 20);
	}

	/**
	 * Key codes -22 and -21 are mapped straight to game actions GAME_A and GAME_B before
	 * getGameAction is consulted.
	 */
	public final void keyPressed(int n) {
		// Phase 1 marks a press; keyReleased passes 2 for a release.
		if (n == -22) {
			this.messageBox.updateKeys(0, Canvas.GAME_A, 1);
			return;
		}
		if (n == -21) {
			this.messageBox.updateKeys(0, Canvas.GAME_B, 1);
			return;
		}
		// getGameAction is asked only for nonzero codes.
		this.messageBox.updateKeys(n, n != 0 ? this.getGameAction(n) : 0, 1);
	}

	public final void keyReleased(int n) {
		this.messageBox.updateKeys(n, n != 0 ? this.getGameAction(n) : 0, 2);
	}

	/**
	 * Fixed-rate loop: sleep off the rest of frameDelay, then open the menu, run the menu, or run
	 * one update, then music and the end-of-tick key phase.
	 */
	public final void run() {
		frameStart = System.currentTimeMillis();
		while (this.running)
			if (!this.hidden) {
				if (this.frameDelay == 0)
					this.frameDelay = 100;
				// Example: with frameDelay 100 and 30 ms spent since frameStart it sleeps 70 ms; a
				// tick over 100 ms gives a negative value and no sleep.
				sleepTime = this.frameDelay

						- (System.currentTimeMillis() - frameStart);
				if (sleepTime > 0L)
					try {
						Thread.sleep(sleepTime);
					} catch (InterruptedException ignored) {
					}
				frameStart = System.currentTimeMillis();
				// During play outside message modes the key test 131072 opens the in-game menu;
				// continue skips the music and key phases for this tick.
				if (this.screenState == 3
						&& this.gameMode != 8
						&& this.gameMode != 9
						&& this.gameMode != 3
						&& this.gameMode != 6
						&& (this.messageBox.dispatch(MessageBox.CMD_KEY_PRESSED, 131072, -1)) != 0) {
					this.prevScreenState = this.screenState;
					this.screenState = 6;
					this.stateStep = 0;
					this.messageBox.dispatch(MessageBox.CMD_SET_BOX, 10, 0);
					this.messageBox.dispatch(MessageBox.CMD_DRAW_BOX, 10, 0);
					this.repaint();
					continue;
				} else if (this.screenState == 6) {
					// First menu tick: request the pause info, clear pause and draw the box.
					if (this.stateStep == 0) {
						this.repaintFlag = 1;
						if (this.paused == 1)
							this.paused = 0;
						this.messageBox.dispatch(MessageBox.CMD_DRAW_BOX, 10, 0);
						this.repaint();
						++this.stateStep;
					} else {
						int selectedOption = 0;
						// A nonzero result is used as the chosen option number.
						if ((selectedOption = this.messageBox.dispatch(MessageBox.CMD_MOVE_CHOICE, 10, 5)) != 0) {
							// When the menu was opened from the title, only option 2 acts, ending
							// the loop without saving.
							if (this.prevScreenState == 2) {
								if (selectedOption == 2) {
									this.stopMusic();
									this.running = false;
								}
							} else {
								// From play: 2 shows box 8 and 3 the sound setting, both returning
								// to play through pendingReturn; 4 goes to the title; 5 saves
								// records and ends the loop.
								if (selectedOption == 2) {
									this.pendingReturn = true;
									this.screenState = 5;
								}
								if (selectedOption == 3) {
									this.pendingReturn = true;
									this.screenState = 15;
								}
								if (selectedOption == 4) {
									// Same image release as mode 4 in paint, keeping slots
									// 157..159.
									for (int n2 = 0; n2 < 160; ++n2)
										if (n2 < 157 || n2 > 159)
											if (images[n2] != null)
												images[n2] = null;
									System.gc();
									this.messageBox.loadImage(0);
									this.stopMusic();
									this.screenState = 2;
									offscreenGraphics.setColor(0, 0, 0);
									offscreenGraphics.fillRect(0, 0, this.canvasWidth,
											this.canvasHeight);
									offscreenGraphics.drawImage(images[0], 0, 0, 20);
								}
								if (selectedOption == 5) {
									this.saveRecords();
									this.stopMusic();
									this.running = false;
								}
							}
							// Option 1 returns to whichever screen opened the menu.
							if (selectedOption == 1)
								this.screenState = this.prevScreenState;
							// Leaving the menu resets MessageBox flags and graphics, and
							// prevScreenState 6 makes update reset stateStep on the new screen.
							if (this.screenState != 6) {
								this.prevScreenState = 6;
								this.messageBox.flags = 0;
								this.messageBox.graphics = offscreenGraphics;
							}
						}
						this.repaint();
					}
				} else
					this.update();
				// Called every tick; playMusic returns early when the track is already current.
				if (this.soundOff == 0)
					this.playMusic(currentMusic, true);
				// Third updateKeys phase after each serviced tick, after the press (1) and release
				// (2) phases.
				this.messageBox.updateKeys(0, 0, 3);
			}
		// Reached only after running turns false.
		midlet.exit();
	}

	/**
	 * One tick of the screens other than the menu; entering a new screenState resets stateStep and
	 * frameCount first.
	 */
	public final void update() {

		int n = 0;
		if (this.prevScreenState != this.screenState) {
			this.prevScreenState = this.screenState;
			this.stateStep = 0;
			this.frameCount = 0;
		}
		switch (this.screenState) {
		// Loading: draws a progress bar, loads 160 images with a repaint and 20 ms pause each,
		// then reads records and moves to the title; an exception sets state -1, which falls to
		// the default case.
		case 1: {
			try {
				offscreenGraphics.setColor(0, 0, 0);
				offscreenGraphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
				this.messageBox.dispatch(MessageBox.CMD_RESET_PROGRESS, 0, 0);
				this.messageBox.dispatch(MessageBox.CMD_SET_OFFSET, 0, 0);
				this.messageBox.dispatch(MessageBox.CMD_DRAW_PROGRESS, 160, -1);
				this.messageBox.dispatch(MessageBox.CMD_SET_OFFSET, 0, 0);
				for (int n2 = 0; n2 < 160; ++n2) {
					this.messageBox.dispatch(MessageBox.CMD_LOAD_IMAGE, 160, 0);
					this.repaint();
					try {
						Thread.sleep(20L);
					} catch (InterruptedException interruptedException) {
						System.out.println("Loading Images");
						interruptedException.printStackTrace();
					}
				}
				this.messageBox.dispatch(MessageBox.CMD_SET_IMAGES, 157, 0);
				this.loadRecords();
				System.gc();
				this.screenState = 2;
				break;
			} catch (Exception ex) {
				ex.printStackTrace();
				this.repaint();
				this.screenState = -1;
				break;
			}
		}
		// Title: the first tick starts track 0, draws image 0, clears MessageBox key state, folds
		// the last score into the high scores and zeroes it.
		case 2: {
			if (this.stateStep == 0) {
				this.playMusic(0, true);
				this.messageBox.dispatch(MessageBox.CMD_RESET_PROGRESS, 0, 0);
				offscreenGraphics.setColor(0, 0, 0);
				offscreenGraphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
				offscreenGraphics.drawImage(images[0], 0, 0, 20);
				this.repaint();
				this.messageBox.releaseFlags = 0;
				this.messageBox.flags = 0;
				this.messageBox.keysBlockedUntil = 0L;
				this.updateHighScores();
				this.score = 0;
				++this.stateStep;
			}

			// Key test 196608 opens the main menu.
			if (this.messageBox.dispatch(MessageBox.CMD_KEY_PRESSED, 196608, -1) != 0) {
				this.screenState = 8;
				this.stateStep = 0;
			}

			// Key test 262144 redraws the title by restarting stateStep.
			if (this.messageBox.dispatch(MessageBox.CMD_KEY_PRESSED, 262144, -1) != 0) {
				this.stateStep = 0;
				break;
			}
			break;
		}
		// Stage intro: moves to the next stage for the goal reached, rebuilds it, and shows its
		// name box 48 + stage over the map. Example: stage 0 with goalKind 1 becomes 1, loads
		// stage data 0 and shows box 49.
		case 18: {
			if (this.stateStep == 0) {
				this.hidden = false;
				this.stage = this.nextStage(this.stage);
				this.resetStage();
				this.loadStage(this.stage - 1);
				this.drawMap(offscreenGraphics);
				this.drawMonsters(offscreenGraphics);
				this.messageBox.dispatch(MessageBox.CMD_SET_BOX, 49 + this.stage - 1, 0);
				this.messageBox.dispatch(MessageBox.CMD_DRAW_BOX, 49 + this.stage - 1, 0);
				this.repaint();
				++this.stateStep;
			}
			if (this.stateStep == 1) {
				this.playMusic(1, true);
				// Key test 65568 starts play in mode 1.
				if (this.messageBox.dispatch(MessageBox.CMD_KEY_PRESSED, 65568, -1) != 0) {
					this.screenState = 3;
					this.gameMode = 1;
				}
			}
			break;
		}
		// Play itself runs in paint; here repaints are requested and the key test 262144 toggles
		// pause in mode 1 unless pauseLocked.
		case 3: {
			if (this.stateStep == 0)
				++this.stateStep;
			if (this.stateStep == 1)
				this.repaint();
			if (this.messageBox.dispatch(MessageBox.CMD_KEY_PRESSED, 262144, -1) != 0 && !this.pauseLocked) {
				if (this.gameMode == 1)
					if (this.paused == 0)
						this.paused = 1;
					else {
						this.paused = 0;
						break;
					}
			} else
				break;
			break;
		}

		// Opening: intro box 12, then dialogue 9 line by line with images 43 and 44 alternating,
		// then all game images load and the stage intro follows.
		case 17: {
			this.playMusic(0, true);
			if (this.blinkCounter > 0) {
				if (this.blinkCounter % 2 == 0) {
					if (images[43] != null)
						offscreenGraphics.drawImage(images[43], 0, 2, 20);
				} else if (images[44] != null)
					offscreenGraphics.drawImage(images[44], 93, -1, 20);
			}
			if (this.stepIndex == 0) {
				offscreenGraphics.setColor(0, 0, 0);
				offscreenGraphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
				this.messageBox.dispatch(MessageBox.CMD_SET_BOX, 12, 0);
				this.messageBox.dispatch(MessageBox.CMD_DRAW_BOX, 12, 0);
				this.goalKind = 1;
				// Image 0 is dropped to make room for 43 and 44, which are freed again before the
				// game images load.
				images[0] = null;
				System.gc();
				this.messageBox.loadImage(43);
				this.messageBox.loadImage(44);
				++this.stepIndex;
			} else if (this.stepIndex == 1) {
				if (this.messageBox.dispatch(MessageBox.CMD_SCROLL_BOX, 12, 0) != 0)
					this.repaint();
				if (this.messageBox.dispatch(MessageBox.CMD_KEY_PRESSED, 65568, -1) != 0)
					++this.stepIndex;
			} else if (this.stepIndex == 2) {
				offscreenGraphics.setColor(0, 0, 0);
				offscreenGraphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
				// showNextDialog(9) walks texts 19, 20 and 21; false means the lines ran out.
				if (!this.showNextDialog(9)) {
					this.stopMusic();
					offscreenGraphics.setColor(0, 0, 0);
					offscreenGraphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
					offscreenGraphics.setColor(255, 255, 255);
					// Anchor 17 is TOP | HCENTER, centring text 18 at x 88.
					offscreenGraphics.drawString(texts[18], this.canvasWidth / 2, 150,
							17);
					this.repaint();
					images[44] = null;
					images[43] = null;
					System.gc();
					// Loads every slot except 0, 43, 44 and 157..159.
					for (int n2 = 0; n2 < 160; ++n2)
						if (n2 != 0 && (n2 < 157 || n2 > 159) && n2 != 43
								&& n2 != 44)
							this.messageBox.loadImage(n2);
					this.screenState = 18;
					this.gameMode = 1;
				} else
					++this.blinkCounter;
				++this.stepIndex;
			} else if (this.stepIndex == 3) {
				// Scrolls the dialogue line on screen (text 19 + line); the key test goes back to
				// step 2 for the next line.
				if (this.messageBox.dispatch(MessageBox.CMD_SCROLL_BOX, this.lastDialogueLine + 19, 0) != 0) {
					this.repaint();
					this.serviceRepaints();
				}
				if (this.messageBox.dispatch(MessageBox.CMD_KEY_PRESSED, 65568, -1) != 0) {
					this.stepIndex = 2;
				}
			}
			if (this.stepIndex > 0)
				this.repaint();
			break;
		}

		// Rebuilds text 15 as the three ranked scores, each padded to 8 digits and joined with
		// '_'; example: 300 becomes five zeros followed by 300.
		case 10: {
			if (this.stateStep == 0) {
				int length = String.valueOf(this.highScores[0]).length();
				texts[15] = "1位 ";

				for (int i = 0; i < 8 - length; ++i)
					texts[15] += "0";
				texts[15] += this.highScores[0] + "_2位 ";
				length = String.valueOf(this.highScores[1]).length();
				for (int i = 0; i < 8 - length; ++i)
					texts[15] += "0";
				texts[15] += this.highScores[1] + "_3位 ";
				length = String.valueOf(this.highScores[2]).length();
				for (int i = 0; i < 8 - length; ++i)
					texts[15] += "0";
				texts[15] += this.highScores[2];
				this.messageBox.dispatch(MessageBox.CMD_SET_BOX, 15, 0);
				this.messageBox.dispatch(MessageBox.CMD_DRAW_BOX, 15, 0);
				++this.stateStep;
			} else if (this.messageBox.dispatch(MessageBox.CMD_KEY_PRESSED, 196608, -1) != 0) {
				this.screenState = 8;
				offscreenGraphics.setColor(0, 0, 0);
				offscreenGraphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
				offscreenGraphics.drawImage(images[0], 0, 0, 20);
			}
			if (this.messageBox.dispatch(MessageBox.CMD_KEY_PRESSED, 262144, -1) != 0) {
				offscreenGraphics.setColor(0, 0, 0);
				offscreenGraphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
				offscreenGraphics.drawImage(images[0], 0, 0, 20);
				this.screenState = 8;
				this.repaint();
			}
			this.repaint();
			break;
		}
		// Main menu box 11: option 1 difficulty, 2 long text, 3 score table, 4 sound setting, 5
		// save and end the loop; key test 262144 goes back to the title.
		case 8: {
			if (this.stateStep == 0) {
				offscreenGraphics.drawImage(images[0], 0, 0, 20);
				this.messageBox.dispatch(MessageBox.CMD_SET_BOX, 11, 0);
				this.messageBox.dispatch(MessageBox.CMD_DRAW_BOX, 11, 5);
				this.repaint();
				++this.stateStep;
			} else if (this.stateStep == 1
					&& (n = this.messageBox.dispatch(MessageBox.CMD_MOVE_CHOICE, 11, 5)) != 0) {
				if (n == 1)
					this.screenState = 11;
				if (n == 2)
					this.screenState = 5;
				if (n == 3)
					this.screenState = 10;
				if (n == 4) {
					this.screenState = 15;
					this.stateStep = 0;
				}
				if (n == 5) {
					this.saveRecords();
					this.stopMusic();
					this.running = false;
				}
			}
			if (this.messageBox.dispatch(MessageBox.CMD_KEY_PRESSED, 262144, -1) != 0)
				this.screenState = 2;
			this.repaint();
			break;
		}
		// Difficulty box 16: each option sets difficulty 0..2 and fresh run values and enters play
		// in mode 0, which leads to the opening.
		case 11: {
			if (this.stateStep == 0) {
				offscreenGraphics.drawImage(images[0], 0, 0, 20);
				this.messageBox.dispatch(MessageBox.CMD_SET_BOX, 16, 1);
				this.messageBox.dispatch(MessageBox.CMD_DRAW_BOX, 16, 3);
				this.repaint();
				++this.stateStep;
			} else if (this.stateStep == 1
					&& (n = this.messageBox.dispatch(MessageBox.CMD_MOVE_CHOICE, 16, 3)) != 0) {
				if (n == 1) {
					this.difficulty = 0;
					this.paused = 0;
					this.score = 0;
					this.stamina = 1000;
					this.gameMode = 0;
					this.stage = 0;
					this.stateStep = 0;
					this.screenState = 3;
				}
				if (n == 2) {
					this.difficulty = 1;
					this.paused = 0;
					this.score = 0;
					this.stamina = 1000;
					this.gameMode = 0;
					this.stage = 0;
					this.stateStep = 0;
					this.screenState = 3;
				}
				if (n == 3) {
					this.difficulty = 2;
					this.paused = 0;
					this.score = 0;
					this.stamina = 1000;
					this.gameMode = 0;
					this.stage = 0;
					this.stateStep = 0;
					this.screenState = 3;
				}
			}
			if (this.messageBox.dispatch(MessageBox.CMD_KEY_PRESSED, 262144, -1) != 0)
				this.screenState = 8;
			this.repaint();
			break;
		}
		// Scrolling text box 8; key test 262144 returns to the main menu, or to play when opened
		// from the in-game menu.
		case 5: {
			if (this.stateStep == 0) {
				if (!this.pendingReturn)
					offscreenGraphics.drawImage(images[0], 0, 0, 20);
				this.messageBox.dispatch(MessageBox.CMD_SET_BOX, 8, 0);
				this.messageBox.dispatch(MessageBox.CMD_DRAW_BOX, 8, 0);
				this.repaint();
				++this.stateStep;
			}
			if (this.messageBox.dispatch(MessageBox.CMD_SCROLL_BOX, 8, 0) != 0)
				this.repaint();
			if (this.messageBox.dispatch(MessageBox.CMD_KEY_PRESSED, 262144, -1) != 0) {
				if (!this.pendingReturn) {
					this.screenState = 8;
					break;
				}
				this.pendingReturn = false;
				this.screenState = 3;
				break;
			}
			break;
		}
		// Box 14 with sound on, 13 with it off, so the box matches the setting; option 1 enables
		// sound and starts the track for where it returns, option 2 mutes and stops music.
		case 15: {

			if (this.stateStep == 0) {
				if (!this.pendingReturn)
					offscreenGraphics.drawImage(images[0], 0, 0, 20);
				this.messageBox.dispatch(MessageBox.CMD_SET_BOX, 14 - this.soundOff, 1);
				this.messageBox.dispatch(MessageBox.CMD_DRAW_BOX, 14 - this.soundOff, 2);
				this.repaint();
				++this.stateStep;
			}
			if (this.stateStep == 1
					&& (n = this.messageBox.dispatch(MessageBox.CMD_MOVE_CHOICE, 14 - this.soundOff, 2)) != 0) {
				if (n == 1) {
					this.soundOff = 0;
					if (!this.pendingReturn) {
						this.playMusic(0, true);
						this.screenState = 8;
					} else {
						this.playMusic(1, true);
						this.pendingReturn = false;
						this.screenState = 3;
					}
				}
				if (n == 2) {
					this.soundOff = 1;
					this.stopMusic();
					if (!this.pendingReturn)
						this.screenState = 8;
					else {
						this.pendingReturn = false;
						this.screenState = 3;
					}
				}
			}
			if (this.messageBox.dispatch(MessageBox.CMD_KEY_PRESSED, 262144, -1) != 0) {
				if (!this.pendingReturn)
					this.screenState = 8;
				else {
					this.pendingReturn = false;
					this.screenState = 3;
				}
			}
			this.repaint();
			break;
		}
		default: {
			break;
		}
		}
		// Counts update calls since the screen was entered.
		++this.frameCount;
	}

	/**
	 * Restores a stage's start values: map size and start position from the tables (two shorts per
	 * stage), zeroed motion and counters, all enemies waiting and full stamina.
	 */
	private final void resetStage() {
		short[] array = { 0, 0, 100, 1920, 290, 1090, 90, 3500, 125, 1220, 1055, 1320,
				112, 920, 420, 3660, 80, 1705, 500, 2140 };
		short[] array2 = { 0, 0, 16, 100, 30, 60, 16, 180, 41, 66, 85, 73, 55, 55, 40,
				190, 40, 90, 68, 113 };

		// Example: stage 1 gives a 16 by 100 tile map and start point (100, 1920).
		this.mapWidth = array2[this.stage * 2];
		this.mapHeight = array2[this.stage * 2 + 1];

		this.paused = 0;

		this.direction = 0;
		this.speedIndex = 0;
		this.speed = 0;
		this.coasting = 0;
		this.blocked = 0;
		this.wasBlocked = 0;
		this.animTick = 0;
		this.stepIndex = 0;

		if (this.stage == 9) {
			this.blinkCounter = -40;
		} else {
			this.blinkCounter = 0;
		}

		this.playerX = array[this.stage * 2];
		this.playerY = array[this.stage * 2 + 1];
		this.prevY = -1;
		this.prevX = -1;
		this.stepIndex = 0;
		this.animTick = 0;
		for (int n3 = 0; n3 < 5; ++n3) {
			this.progress[n3] = 0;
			if (n3 < 4)
				this.killCounts[n3] = 0;
		}
		// -1 marks every enemy slot as waiting to be hit.
		for (int n4 = 0; n4 < 1500; ++n4) {
			this.monsterStates[n4] = -1;
		}

		this.attackPhase = -1;
		this.idleTicks = 0;
		this.stamina = 1000;
		this.hitCount = 0;
	}

	/**
	 * Inserts score into the sorted top three, shifting lower entries down, and saves only when
	 * something changed; a score equal to an entry does not enter. Example: [900, 400, 100] with
	 * 500 becomes [900, 500, 400].
	 */
	private final void updateHighScores() {
		boolean b = false;
		if (this.highScores[0] < this.score) {
			this.highScores[2] = this.highScores[1];
			this.highScores[1] = this.highScores[0];
			this.highScores[0] = this.score;
			b = true;
		} else if (this.highScores[1] < this.score) {
			this.highScores[2] = this.highScores[1];
			this.highScores[1] = this.score;
			b = true;
		} else if (this.highScores[2] < this.score) {
			this.highScores[2] = this.score;
			b = true;
		}
		if (b) {
			this.saveRecords();
		}
	}

	/**
	 * Per-mode input. In play it sets coasting, turns by two headings per key test and moves the
	 * player by speedIndex along the heading.
	 */
	public final void handleInput() {
		if (this.gameMode == 1) {
			this.coasting = 0;
			if (this.messageBox.dispatch(MessageBox.CMD_KEY_PRESSED, 65792, -1) != 0)
				this.coasting = 1;
			if (this.messageBox.dispatch(MessageBox.CMD_KEY_PRESSED, 4112, -1) != 0) {
				// Turning wraps: 0 - 2 becomes 14, and 14 + 2 = 16 becomes 0.
				this.direction -= 2;
				if (this.direction < 0) {
					this.direction = 14;
				}
			}
			if (this.messageBox.dispatch(MessageBox.CMD_KEY_PRESSED, 16448, -1) != 0) {
				this.direction += 2;
				if (this.direction > 15) {
					this.direction = 0;
				}
			}
			// Example: heading 4 at speedIndex 10 adds 0 to playerY and 10 to playerX.
			this.playerY += this.moveDelta(this.direction, this.speedIndex, 0);
			this.playerX += this.moveDelta(this.direction, this.speedIndex, 1);
			return;
		}
		if (this.gameMode == 2) {

			// Results wait for all four rows to finish counting (progress[4] == 4) before the key
			// test acts.
			if (this.messageBox.dispatch(MessageBox.CMD_KEY_PRESSED, 65568, -1) != 0) {
				if (this.progress[4] == 4) {
					// A run that ended by exhaustion goes to the title through mode 4 and records
					// its score; after stage 9 the final text follows; otherwise the next stage
					// intro.
					if (this.idleTicks != 0) {
						this.gameMode = 4;
						this.updateHighScores();
					} else if (this.stage >= 9) {
						this.gameMode = 5;
					} else {
						this.screenState = 18;
					}
					return;
				}
			}

		} else if (this.gameMode == 3) {

			// Shows box 65 once, then a key test moves to results.
			if (this.stepIndex == 0) {
				this.messageBox.dispatch(MessageBox.CMD_SET_BOX, 65, 0);
				this.messageBox.dispatch(MessageBox.CMD_DRAW_BOX, 65, 0);
				++this.stepIndex;
				return;
			}
			if (this.messageBox.dispatch(MessageBox.CMD_KEY_PRESSED, 65568, -1) != 0) {
				this.stepIndex = 0;
				this.animTick = 0;
				this.gameMode = 2;
				return;
			}

		} else if (this.gameMode == 9) {

			// After the final text: free images except 157..159, reload image 0, count the clear
			// and return to the title.
			if (this.messageBox.dispatch(MessageBox.CMD_KEY_PRESSED, 65568, -1) != 0) {
				for (int i = 0; i < 160; i++) {
					if (i < 157 || i > 159) {
						if (images[i] != null)
							images[i] = null;
					}
				}
				System.gc();
				this.messageBox.loadImage(0);
				this.stage = 0;
				this.clearCount++;
				this.blinkCounter = 0;
				this.stepIndex = 0;
				this.animTick = 0;
				this.gameMode = 0;
				this.screenState = 2;
				this.stateStep = 0;
				return;
			}

		} else if (this.gameMode == 5) {

			// Mode 5 passes straight on to mode 9, whose entry set-up shows the final text.
			this.gameMode = 9;
			return;

		} else if (this.gameMode == 6) {
			return;

		} else if (this.gameMode == 8) {

			if (this.messageBox.dispatch(MessageBox.CMD_KEY_PRESSED, 65568, -1) != 0) {
				this.gameMode = 2;
			}

		}
	}

	/**
	 * The player is drawn at a fixed spot, display centre minus 20, since the camera follows it.
	 * Example: direction 4 alternates images 58 and 59, and a slash shows 57.
	 */
	private final void drawPlayer(Graphics graphics) {
		++this.animTick;
		if (this.attackPhase >= 0) {
			graphics.drawImage(images[this.frameImagesB[this.direction]], this.screenWidth
					/ 2 - 20, this.screenHeight / 2 - 20, 20);
		} else {
			graphics.drawImage(images[this.frameImagesA[this.direction]
					+ this.animTick % 2], this.screenWidth / 2 - 20, this.screenHeight / 2
					- 20, 20);
		}
	}

	/**
	 * Flying monsters move 20 units per frame along their stored heading, with moveDelta's axes
	 * as for the player.
	 */
	private final void moveMonsters() {
		for (int i = 0; i < 1500; ++i) {
			// Only states 0..15 move; -1 waiting and 16 removed stay put.
			if (this.monsterStates[i] < 16 && this.monsterStates[i] > -1) {
				int delta = this.moveDelta(this.monsterStates[i], 20, 1);
				int delta2 = this.moveDelta(this.monsterStates[i], 20, 0);
				this.spriteData[i * 3] += delta;
				this.spriteData[i * 3 + 1] += delta2;
			}
		}
	}

	/**
	 * Draws enemies at double scale relative to the camera. Example on a 176-wide display:
	 * offsetDx is -88, and an enemy at the player's x has dx 78, landing at -88 + 156 = 68, the
	 * player's own x.
	 */
	private final void drawMonsters(Graphics graphics) {
		int dx = 0;
		int dy = 0;
		int offsetDx = this.screenWidth / 2 * -1;
		int offsetDy = this.screenHeight / 2 * -1;
		for (int i = 0; i < 1500; ++i) {
			dx = this.spriteData[i * 3] - this.cameraX;
			dy = this.spriteData[i * 3 + 1] - this.cameraY;
			// The cull bounds are in world units, measured against display width and height.
			if (dx < -70 || dx > this.screenWidth + 50 || dy < -70
					|| dy > this.screenHeight + 50) {
				// off screen: a flying monster is retired
				if (this.monsterStates[i] > -1) {
					this.monsterStates[i] = 16;
				}
			} else if (this.monsterStates[i] < 16) {
				// Only entries with both coordinates above zero are drawn.
				if (this.spriteData[i * 3] > 0 && this.spriteData[i * 3 + 1] > 0) {
					int spriteId = this.spriteIds[this.spriteData[i * 3 + 2]];
					if (spriteId != 41) {
						graphics.drawImage(images[spriteId], offsetDx + dx * 2, offsetDy
								+ dy * 2, 20);
					} else {
						graphics.drawImage(images[spriteId + this.animTick % 2], offsetDx
								+ dx * 2, offsetDy + dy * 2, 20);
					}
				}
			}
		}
	}

	/**
	 * Reads stage n's tile bytes and packed enemy list; exceptions are ignored, leaving the arrays
	 * as read so far. Example: stage 3 calls loadStage(2), reading /m21.dat and /e21.dat.
	 */
	private final void loadStage(int n) {
		try {
			dataStream = new DataInputStream(this.getClass().getResourceAsStream("/m" + n + "1.dat"));
			dataStream.read(this.mapData);
			dataStream.close();
			dataStream = new DataInputStream(this.getClass().getResourceAsStream("/e" + n + "1.dat"));
			// 9000-byte buffer, of which 1500 entries of 4 bytes (6000) are decoded.
			byte[] array = new byte[9000];
			dataStream.read(array);
			// each entry packs x (12 bits), y (12 bits) and type (7 bits), little endian
			for (int i = 0; i < 1500; ++i) {
				int n2 = array[i * 4 + 0];
				// Java bytes are signed, so 256 is added to negatives to get 0..255 before
				// shifting.
				if (n2 < 0)
					n2 += 256;
				int n3 = array[i * 4 + 1];
				if (n3 < 0)
					n3 += 256;
				int n4 = array[i * 4 + 2];
				if (n4 < 0)
					n4 += 256;
				int n5 = array[i * 4 + 3];
				if (n5 < 0)
					n5 += 256;
				// Example: x 100, y 200 and type 2 are stored as 100 | 200 << 12 | 2 << 24, and
				// the masks below return the same three values.
				int n6 = n2 | n3 << 8 | n4 << 16 | n5 << 24;
				this.spriteData[i * 3 + 0] = (n6 & 0xFFF);
				this.spriteData[i * 3 + 1] = (n6 >> 12 & 0xFFF);
				this.spriteData[i * 3 + 2] = (n6 >> 24 & 0x7F);
			}
			dataStream.close();
		} catch (Exception ex) {
		}
		try {
			Thread.sleep(20L);
		} catch (Exception ex3) {
		}
	}

	/**
	 * Advances one frame of the current gameMode, drawing into graphics (the buffer); paint calls
	 * it only in state 3.
	 */
	private final void updateGame(Graphics graphics) {
		int n = 0;
		if (this.paused == 1) {
			this.repaintFlag = 0;
			this.drawPauseInfo(graphics);
			return;
		}
		// Mode 0 hands over to the opening screen.
		if (this.gameMode == 0) {
			if (this.lastGameMode != this.gameMode) {
				this.lastGameMode = this.gameMode;
			}
			this.handleInput();
			this.screenState = 17;
			return;
		}
		if (this.gameMode == 1) {
			if (this.lastGameMode != this.gameMode) {
				this.lastGameMode = this.gameMode;
			}
			// Saved before any move so checkCollision can undo this frame's motion.
			this.prevX = this.playerX;
			this.prevY = this.playerY;
			if (this.paused == 0) {
				if (this.blocked == 0) {
					// Drain per frame, plus clearCount: easy 2, or 1 under 200 stamina or above
					// speedIndex 10; normal 4, 3 above 10, 2 above 15 or under 200; hard like
					// normal but without the low-stamina case. Example: easy, stamina 500,
					// speedIndex 5, clearCount 1 drains 3.
					if (this.difficulty == 0) {
						if (this.stamina < 200) {
							this.stamina -= 1 + this.clearCount;
						} else if (this.speedIndex > 10) {
							this.stamina -= 1 + this.clearCount;
						} else {
							this.stamina -= 2 + this.clearCount;
						}
					} else if (this.difficulty == 1) {
						if (this.stamina < 200) {
							this.stamina -= 2 + this.clearCount;
						} else if (this.speedIndex > 15) {
							this.stamina -= 2 + this.clearCount;
						} else if (this.speedIndex > 10) {
							this.stamina -= 3 + this.clearCount;
						} else {
							this.stamina -= 4 + this.clearCount;
						}
					} else if (this.speedIndex > 15) {
						this.stamina -= 2 + this.clearCount;
					} else if (this.speedIndex > 10) {
						this.stamina -= 3 + this.clearCount;
					} else {
						this.stamina -= 4 + this.clearCount;
					}
					// At zero stamina coasting is forced, and 20 such frames in a row switch to
					// mode 3.
					if (this.stamina <= 0) {
						this.stamina = 0;
						this.coasting = 1;
						++this.idleTicks;
					} else {
						this.idleTicks = 0;
					}
					if (this.idleTicks >= 20) {
						this.animTick = 0;
						this.gameMode = 3;
					}
					// Order matters: speed first, then the move, then collision can undo it, then
					// hits count at the final position.
					this.updateSpeed();
					this.handleInput();
					this.checkCollision();
					this.checkHits();
				} else {
					// Bounce branch: probes the spot one step back along the heading.
					n = this.checkTerrain(this.playerX - this.moveDelta(this.direction, this.speedIndex, 1), this.playerY
									- this.moveDelta(this.direction, this.speedIndex, 0));
					// Solid behind: the bounce stops with speed zeroed.
					if (n == 1) {
						this.speedIndex = 0;
						this.speed = 0;
						this.blocked = 0;
					} else if (n == 2 || n == 3) {
						this.playerY -= this.moveDelta(this.direction, this.speedIndex, 0);
						this.playerX -= this.moveDelta(this.direction, this.speedIndex, 1);
						this.stepIndex = 0;
						this.animTick = 0;
						this.goalKind = (byte) (n - 1);
						this.gameMode = 6;
						this.repaint();
					} else {
						// speedIndex below zero ends the bounce; before that each frame steps back
						// by speedIndex and lowers it by one, so a block at 5 retreats 5, 4, 3, 2,
						// 1, 0.
						if (this.speedIndex < 0) {
							this.speedIndex = 0;
							this.speed = 0;
							this.blocked = 0;
						} else {
							// bounce back from the obstacle while slowing down
							this.playerY -= this.moveDelta(this.direction, this.speedIndex, 0);
							this.playerX -= this.moveDelta(this.direction, this.speedIndex, 1);
							this.checkHits();
							--this.speedIndex;
						}
					}
				}
				this.drawMap(graphics);
			}
			// Drawing order: map, player, enemies, hit effect, HUD on top.
			this.drawPlayer(graphics);
			this.moveMonsters();
			this.drawMonsters(graphics);
			this.drawHitEffect(graphics);
			this.drawHud(graphics);
			return;
		}
		if (this.gameMode == 2) {
			if (this.lastGameMode != this.gameMode) {
				this.lastGameMode = this.gameMode;
				this.stopMusic();
			}
			// Bonus row for the results; example: stamina 630 gives 126.
			this.killCounts[3] = this.stamina / 5;
			this.handleInput();
			this.drawResults(graphics);
			return;
		}
		if (this.gameMode == 3) {
			if (this.lastGameMode != this.gameMode) {
				this.stepIndex = 0;
				this.lastGameMode = this.gameMode;
			}
			this.handleInput();
			return;
		}
		if (this.gameMode == 5) {
			if (this.lastGameMode != this.gameMode) {
				this.lastGameMode = this.gameMode;
			}
			this.handleInput();
			return;
		}
		if (this.gameMode == 9) {
			if (this.lastGameMode != this.gameMode) {
				this.playMusic(0, true);
				this.showStageEnd(9);
				this.lastGameMode = this.gameMode;
			}
			if (this.messageBox.dispatch(MessageBox.CMD_SCROLL_BOX, this.boxText, 0) != 0) {
				this.repaint();
			}
			this.handleInput();
			return;
		}
		// Goal dialogue: the first line shows on entry, and with no lines for this goal the
		// results follow at once; later each key test shows the next line, and the end moves to
		// mode 8.
		if (this.gameMode == 6) {
			if (this.lastGameMode != this.gameMode) {
				this.lastGameMode = this.gameMode;
				this.stateStep = 0;
			}
			if (this.stateStep == 0) {
				if (!this.showNextDialog(this.stage - 1)) {
					this.screenState = 3;
					this.gameMode = 2;
					return;
				}
				this.repaint();
				++this.stateStep;
			}
			if (this.stateStep == 1) {
				if (this.messageBox.dispatch(MessageBox.CMD_KEY_PRESSED, 65568, -1) == 1) {
					if (!this.showNextDialog(this.stage - 1)) {
						this.screenState = 3;
						this.stateStep = 0;
						this.gameMode = 8;
					}
					this.repaint();
				}
			}
			if (this.messageBox.dispatch(MessageBox.CMD_SCROLL_BOX, this.boxText, 0) != 0) {
				this.repaint();
				this.serviceRepaints();
			}
			if (this.stateStep == 1) {
				this.repaintFlag = 1;
			}
			this.handleInput();
			return;
		}
		if (this.gameMode == 7) {
			if (this.lastGameMode != this.gameMode) {
				this.lastGameMode = this.gameMode;
			}
			this.handleInput();
			return;
		}
		// On entry it shows the end text for stage - 1 over a cleared buffer; its key test then
		// moves to results.
		if (this.gameMode == 8) {
			if (this.lastGameMode != this.gameMode) {
				this.playMusic(0, true);
				offscreenGraphics.setColor(0, 0, 0);
				offscreenGraphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
				this.showStageEnd(this.stage - 1);
				this.lastGameMode = this.gameMode;
			}
			if (this.messageBox.dispatch(MessageBox.CMD_SCROLL_BOX, this.boxText, 0) != 0) {
				this.repaint();
			}
			this.handleInput();
		}
	}

	/**
	 * Draws the results table and counts rows up one step per frame, adding points as it goes.
	 */
	private final void drawResults(Graphics graphics) {
		int lineHeight = this.lineHeight;
		int n2 = this.canvasWidth - 9;
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
		if (this.lineHeight < 12) {
			lineHeight = 12;
		}
		if (this.idleTicks >= 20) {
			++this.animTick;
		}
		// count up one score row per frame
		if (this.progress[4] < 4) {
			// Rows 0..2 add scoreSteps per counted hit; row 3 counts by 10, then adds the
			// remainder. Example: 126 counts 0, 10, ..., 120, then adds 6 and stops at 126.
			if (this.progress[this.progress[4]] < this.killCounts[this.progress[4]]) {
				if (this.progress[4] < 3) {
					this.score += this.scoreSteps[this.progress[4]];
					this.progress[this.progress[4]]++;
				} else {
					if (this.progress[this.progress[4]]
							+ 10 > this.killCounts[this.progress[4]]) {
						this.score = this.score + this.killCounts[this.progress[4]]
								- this.progress[this.progress[4]];
						this.progress[this.progress[4]] = this.killCounts[this.progress[4]];
					} else {
						this.progress[this.progress[4]] += 10;
						this.score += 10;
					}
				}
			} else {
				this.progress[4]++;
			}
		}

		if (this.score > 599999) {
			this.score = 599999;
		}

		for (int i = 0; i < 3; ++i) {
			int n3 = 2 + i;
			// Four digits of hits times points, via image 147 + digit; example: 3 hits in row 2
			// show 0, 1, 2, 0 for 120.
			graphics.drawImage(images[147 + this.progress[i] * this.scoreSteps[i] % 10000
					/ 1000], n2 - 27 - 5, 0 + lineHeight * n3, 20);
			graphics.drawImage(images[147 + this.progress[i] * this.scoreSteps[i] % 1000
					/ 100], n2 - 18 - 5, 0 + lineHeight * n3, 20);
			graphics.drawImage(images[147 + this.progress[i] * this.scoreSteps[i] % 100
					/ 10], n2 - 9 - 5, 0 + lineHeight * n3, 20);
			graphics.drawImage(images[147 + this.progress[i] * this.scoreSteps[i] % 10],
					n2 - 5, 0 + lineHeight * n3, 20);
		}

		int n4 = 5;
		graphics.drawImage(images[147 + this.progress[3] % 1000 / 100], n2 - 18 - 5, 0
				+ lineHeight * n4, 20);
		graphics.drawImage(images[147 + this.progress[3] % 100 / 10], n2 - 9 - 5, 0
				+ lineHeight * n4, 20);
		graphics.drawImage(images[147 + this.progress[3] % 10], n2 - 5, 0 + lineHeight
				* n4, 20);
		n4 = 6;
		// Six score digits, which the 599999 cap keeps in range.
		graphics.drawImage(images[147 + this.score % 1000000 / 100000], n2 - 45 - 5, 0
				+ lineHeight * n4 + 2, 20);
		graphics.drawImage(images[147 + this.score % 100000 / 10000], n2 - 36 - 5, 0
				+ lineHeight * n4 + 2, 20);
		graphics.drawImage(images[147 + this.score % 10000 / 1000], n2 - 27 - 5, 0
				+ lineHeight * n4 + 2, 20);
		graphics.drawImage(images[147 + this.score % 1000 / 100], n2 - 18 - 5, 0
				+ lineHeight * n4 + 2, 20);
		graphics.drawImage(images[147 + this.score % 100 / 10], n2 - 9 - 5, 0
				+ lineHeight * n4 + 2, 20);
		graphics.drawImage(images[147 + this.score % 10], n2 - 5, 0 + lineHeight * n4
				+ 2, 20);
		graphics.setColor(255, 255, 255);
		graphics.drawString(texts[3], 4, 0 + lineHeight * 1, 20);
		graphics.drawString(texts[0], 4, 0 + lineHeight * 2, 20);
		graphics.drawString(texts[1], 4, 0 + lineHeight * 3, 20);
		graphics.drawString(texts[2], 4, 0 + lineHeight * 4, 20);
		graphics.drawString(texts[4], 4, 0 + lineHeight * 5, 20);
		graphics.drawString(texts[5], 4, 0 + lineHeight * 6 + 2, 20);
	}

	/**
	 * Writes each of the eight values as a decimal string into record 1 of its own store, adding
	 * the record when the store is empty; a store error skips that store. Example: 123456 is
	 * stored as "12" and "3456".
	 */
	public final void saveRecords() {
		for (int i = 0; i < 8; ++i) {
			try {
				String s = "0";
				RecordStore openRecordStore = RecordStore
						.openRecordStore(this.recordNames[i], true);
				// high scores are stored as two halves of four digits
				if (i < 6) {
					if (i % 2 == 0) {
						s = Integer.toString(this.highScores[i / 2] / 10000);
					} else {
						s = Integer.toString(this.highScores[i / 2] % 10000);
					}
				}
				if (i == 6) {
					s = Integer.toString(this.vibrate);
				}
				if (i == 7) {
					s = Integer.toString(this.soundOff);
				}
				final byte[] bytes = s.getBytes();
				if (openRecordStore.getNumRecords() == 0) {
					openRecordStore.addRecord(bytes, 0, bytes.length);
				} else {
					openRecordStore.setRecord(1, bytes, 0, bytes.length);
				}
				openRecordStore.closeRecordStore();
			} catch (RecordStoreException ex3) {
			}
		}
	}

	/**
	 * Defaults give scores 300, 200 and 100 with sound on when a store is missing or empty, since
	 * getRecord then throws a RecordStoreException; each stored pair joins as high * 10000 + low,
	 * so "12" and "3456" give 123456.
	 */
	public final void loadRecords() {
		int[] array = { 0, 300, 0, 200, 0, 100, 0, 0 };
		for (int i = 0; i < 8; ++i) {
			try {
				final RecordStore openRecordStore = RecordStore.openRecordStore(this.recordNames[i], true);
				try {
					final byte[] record = openRecordStore.getRecord(1);
					final String s = new String(record);
					array[i] = Integer.parseInt(s);
				} finally {
					// The store is closed even when reading or parsing fails.
					openRecordStore.closeRecordStore();
				}
			} catch (RecordStoreException ex2) {
			}
		}
		this.highScores[0] = array[0] * 10000 + array[1];
		this.highScores[1] = array[2] * 10000 + array[3];
		this.highScores[2] = array[4] * 10000 + array[5];
		this.vibrate = array[6];
		this.soundOff = array[7];
	}

	/**
	 * In mode 1 only: draws the pause heading in red, then the three kill counts with labels on
	 * rows 5..7.
	 */
	public final void drawPauseInfo(Graphics graphics) {
		if (this.gameMode == 1) {
			graphics.setColor(255, 0, 0);
			graphics.drawString(texts[6], this.canvasWidth / 2 - this.charWidth / 2 * 3,
					this.lineHeight, 20);
			graphics.setColor(255, 255, 255);
			graphics.drawString(texts[3], this.canvasWidth / 2 - 60, this.lineHeight * 3,
					20);
			graphics.drawString(texts[0], this.canvasWidth / 2 - 60, this.lineHeight * 5,
					20);
			graphics.drawString(texts[1], this.canvasWidth / 2 - 60, this.lineHeight * 6,
					20);
			graphics.drawString(texts[2], this.canvasWidth / 2 - 60, this.lineHeight * 7,
					20);
			for (int i = 0; i < 3; ++i) {
				graphics.drawString(String.valueOf(this.killCounts[i]),
						this.canvasWidth / 2 - 5, this.lineHeight * (5 + i), 20);
				graphics.drawString(texts[7], this.canvasWidth / 2 + 35, this.lineHeight
						* (5 + i), 20);
			}
			return;
		}
	}

	/**
	 * dialogueLine walks the lines of one dialogue. lineCounts gives the line count and firstLines
	 * or secondGoalFirstLines the first text index. For example, dialogue = 1 with goalKind 1 shows
	 * texts[22] to texts[26]. When the lines run out, or no text exists for the kind, it returns
	 * false and dialogueLine restarts at 0.
	 */
	private final boolean showNextDialog(int dialogue) {
		byte[] firstLines = { 0, 22, 0, 27, 30, 38, 38, 0, 41, 19 };
		byte[] secondGoalFirstLines = { 0, 0, 0, 0, 34, 0, 0, 0, 0 };
		byte[] lineCounts = { 0, 5, 0, 3, 4, 3, 3, 0, 8, 3 };
		if (this.dialogueLine < lineCounts[dialogue]) {
			if (this.goalKind == 1) {
				if (firstLines[dialogue] == 0) {
					return false;
				}
				this.messageBox.dispatch(MessageBox.CMD_SET_BOX, firstLines[dialogue] + this.dialogueLine, 0);
				this.messageBox.dispatch(MessageBox.CMD_SET_BOX_POS, 3, 124);
				this.messageBox.dispatch(MessageBox.CMD_SET_BOX_SIZE, 170, 80);
				this.messageBox.dispatch(MessageBox.CMD_DRAW_BOX, firstLines[dialogue] + this.dialogueLine, 0);
				this.boxText = firstLines[dialogue] + this.dialogueLine;
			} else if (this.goalKind == 2) {
				if (secondGoalFirstLines[dialogue] == 0) {
					return false;
				}
				this.messageBox.dispatch(MessageBox.CMD_SET_BOX, secondGoalFirstLines[dialogue] + this.dialogueLine, 0);
				this.messageBox.dispatch(MessageBox.CMD_SET_BOX_POS, 3, 124);
				this.messageBox.dispatch(MessageBox.CMD_SET_BOX_SIZE, 170, 80);
				this.messageBox.dispatch(MessageBox.CMD_DRAW_BOX, secondGoalFirstLines[dialogue] + this.dialogueLine, 0);
				this.boxText = secondGoalFirstLines[dialogue] + this.dialogueLine;
			}
			this.repaint();
			this.lastDialogueLine = this.dialogueLine;
			++this.dialogueLine;
			return true;
		}
		this.dialogueLine = 0;
		return false;
	}

	/**
	 * Shows the end text for dialogue (stage - 1, or 9 for the final text), or returns false when
	 * the goal kind has none. Example: stage 5 reached by its second goal shows text 61.
	 */
	private final boolean showStageEnd(int dialogue) {
		byte[] endTexts = { 0, 58, 0, 59, 60, 62, 62, 0, 63, 64 };
		byte[] secondGoalEndTexts = { 0, 0, 0, 0, 61, 0, 0, 0, 0 };
		if (this.goalKind == 1) {
			if (endTexts[dialogue] == 0) {
				return false;
			}
			this.messageBox.dispatch(MessageBox.CMD_SET_BOX, endTexts[dialogue], 0);
			this.messageBox.dispatch(MessageBox.CMD_DRAW_BOX, endTexts[dialogue], 0);
			this.boxText = endTexts[dialogue];
		} else if (this.goalKind == 2) {
			if (secondGoalEndTexts[dialogue] == 0) {
				return false;
			}
			this.messageBox.dispatch(MessageBox.CMD_SET_BOX, secondGoalEndTexts[dialogue], 0);
			this.messageBox.dispatch(MessageBox.CMD_DRAW_BOX, secondGoalEndTexts[dialogue], 0);
			this.boxText = secondGoalEndTexts[dialogue];
		}
		this.repaint();
		return true;
	}

	/**
	 * goalKind 1 (first goal box) advances along array. goalKind 2 (second goal box) leads to
	 * stage 6 from stages 4..6. For example, stage 4 goes to 5 by way of the first box and to 6 by
	 * way of the second.
	 */
	private final int nextStage(int n) {
		byte[] array = { 1, 2, 3, 4, 5, 7, 8, 8, 9 };
		byte[] array2 = { 0, 0, 0, 0, 6, 6, 6, 0, 0 };
		if (this.goalKind == 1) {
			return array[n];
		}
		if (this.goalKind == 2) {
			return array2[n];
		}
		return -1;
	}

	/**
	 * For one frame draws image 1 or 2, chosen by the clock's parity, at the hit position at
	 * double scale.
	 */
	private final void drawHitEffect(Graphics graphics) {
		if (this.showHitEffect) {
			int offsetDx = this.screenWidth / 2 * -1;
			int offsetDy = this.screenHeight / 2 * -1;
			int dx = this.hitPosition[0] - this.cameraX;
			int dy = this.hitPosition[1] - this.cameraY;
			int effectImage = (int) (System.currentTimeMillis() % 2L + 1L);
			graphics.drawImage(images[effectImage], offsetDx + dx * 2, offsetDy + dy * 2, 20);
			this.showHitEffect = false;
		}
	}

	// 1 = obstacle tile, 2 = goal box, 3 = second goal box, 0 = free
	public final int checkTerrain(int x, int y) {
		// Probe box inside the 20-unit sprite, 12 wide and 10 tall from (x + 4, y + 10). Example:
		// x 30, y 30 gives 34..46 by 40..50, tile row 2 and columns 1..2.
		int left = x + 4;
		int top = y + 10;
		int right = left + 12;
		int bottom = top + 10;
		byte tile = 0;
		for (int i = top / 20; i <= bottom / 20; ++i) {
			for (int j = left / 20; j <= right / 20; ++j) {
				tile = this.mapData[i * this.mapWidth + j];
				// A solid tile blocks only when the box overlaps both its vertical strip (4..16
				// across) and its horizontal strip (4..16 down), so its corners let the box pass.
				if ((tile & 0x80) != 0
						&& this.intersects(left, top, right, bottom, j * 20 + 5 - 1, i * 20,
								j * 20 + 15 + 1, i * 20 + 20) == 1
						&& this.intersects(left, top, right, bottom, j * 20, i * 20 + 5 - 1,
								j * 20 + 20, i * 20 + 15 + 1) == 1) {
					return 1;
				}
			}
		}
		// The goal boxes are tested against the current playerX/playerY, not the probed x/y,
		// using a 20 by 10 box. An all-zero box never matches while the player has positive
		// coordinates.
		if (this.intersects(this.playerX, this.playerY + 10, this.playerX + 20, this.playerY + 20,
				this.goalBoxes[0 + this.stage * 4],
				this.goalBoxes[1 + this.stage * 4],
				this.goalBoxes[2 + this.stage * 4],
				this.goalBoxes[3 + this.stage * 4]) == 1) {
			return 2;
		}
		if (this.intersects(this.playerX, this.playerY + 10, this.playerX + 20, this.playerY + 20,
				this.secondGoalBoxes[0 + this.stage * 4],
				this.secondGoalBoxes[1 + this.stage * 4],
				this.secondGoalBoxes[2 + this.stage * 4],
				this.secondGoalBoxes[3 + this.stage * 4]) == 1) {
			return 3;
		}
		return 0;
	}

	/**
	 * On a solid tile the move is undone and blocked set; on the first blocked frame the player
	 * also steps back once more, and if that spot is solid it is put at the hit spot instead.
	 */
	private final void checkCollision() {
		int terrain = this.checkTerrain(this.playerX, this.playerY);
		if (terrain == 1) {
			int hitX = this.playerX;
			int hitY = this.playerY;
			this.playerX = this.prevX;
			this.playerY = this.prevY;
			this.blocked = 1;
			if (this.wasBlocked != this.blocked) {
				this.wasBlocked = 1;
				this.playerY -= this.moveDelta(this.direction, this.speedIndex, 0);
				this.playerX -= this.moveDelta(this.direction, this.speedIndex, 1);
				if (this.checkTerrain(this.playerX, this.playerY) == 1) {
					this.playerX = hitX;
					this.playerY = hitY;
				}
			}
		}
		if (terrain == 2 || terrain == 3) {
			System.out.println("BBBBBBBBBBBBBBBB");
			this.stepIndex = 0;
			this.animTick = 0;
			this.dialogueLine = 0;
			this.goalKind = (byte) (terrain - 1);
			this.stateStep = 0;
			this.gameMode = 6;
			this.repaint();
		}
		// Any frame without a solid tile rearms the first-frame step back.
		if (terrain != 1) {
			this.wasBlocked = 0;
		}
	}

	/**
	 * Counts each waiting enemy of type 0..2 that overlaps the player's lower 20 by 10 box,
	 * restores stamina (capped at 1000), queues the hit effect, sends the enemy flying and starts
	 * a slash; skipped while blocked.
	 */
	private final void checkHits() {
		int n = 0;
		int n2 = 0;
		// array holds heading + 4 and array2 heading + 12, modulo 16: a quarter turn either way.
		final int[] array = { 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 0, 1, 2, 3 };
		final int[] array2 = { 12, 13, 14, 15, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
		if (this.blocked == 1)
			return;

		for (int i = 0; i < 1500; ++i) {
			if (this.monsterStates[i] == -1)
				if (this.spriteData[i * 3 + 2] < 3) {
					if (this.intersects(this.playerX, this.playerY + 10, this.playerX + 20,
							this.playerY + 20, this.spriteData[i * 3],
							this.spriteData[i * 3 + 1], this.spriteData[i * 3] + 20,
							this.spriteData[i * 3 + 1] + 20) == 1) {
						this.killCounts[this.spriteData[i * 3 + 2]]++;
						if (this.difficulty == 2) {
							this.stamina += 30;
						} else {
							this.stamina += 40;
						}
						this.showHitEffect = true;
						this.hitPosition[0] = this.spriteData[i * 3];
						this.hitPosition[1] = this.spriteData[i * 3 + 1];
						if (this.stamina > 1000) {
							this.stamina = 1000;
						}
						// knock the enemy away sideways from the rider's heading
						n = this.spriteData[i * 3] + 10 - (this.playerX + 10);
						n2 = this.spriteData[i * 3 + 1] + 10 - (this.playerY + 10);
						// Example: heading 0 with the enemy up and to the right (n >= 0, n2 < 0)
						// gives heading 4, which moves it toward larger x.
						if (n < 0 && n2 < 0) {
							this.monsterStates[i] = array2[this.direction];
						} else if (n >= 0 && n2 < 0) {
							this.monsterStates[i] = array[this.direction];
						} else if (n < 0 && n2 >= 0) {
							this.monsterStates[i] = array[this.direction];
						} else if (n >= 0 && n2 >= 0) {
							this.monsterStates[i] = array2[this.direction];
						}
						// Both branches restart the slash at phase 0 and count a new slash line
						// when one was already showing; only the first also advances animTick.
						if (this.animTick == 0) {
							if (this.attackPhase > -1) {
								++this.hitCount;
							}
							this.attackPhase = 0;
							++this.animTick;
						} else {
							if (this.attackPhase > -1) {
								++this.hitCount;
							}
							this.attackPhase = 0;
						}
					}
				}
		}
	}

	/**
	 * Stamina bar of width stamina / 15 inside a 67-wide outline, so 1000 gives 66; blue from 200
	 * up, red below.
	 */
	private final void drawHud(Graphics graphics) {
		// Eight lines of four offsets: the first four are long (±40) slash lines and the last four
		// short (±20), chosen by hitCount % 4.
		int[] array = { -40, 0, 40, 0, -40, -40, 40, 40, 0, -40, 0, 40, 40, -40, -40, 40,
				-20, 0, 20, 0, -20, -20, 20, 20, 0, -20, 0, 20, 20, -20, -20, 20 };
		if (this.stamina >= 200) {
			graphics.setColor(45, 80, 255);
			graphics.fillRect(10, this.canvasHeight - 10, this.stamina / 15, 5);
		} else {
			graphics.setColor(255, 0, 0);
			graphics.fillRect(10, this.canvasHeight - 10, this.stamina / 15, 5);
		}
		graphics.setColor(0, 0, 0);
		graphics.drawRect(10, this.canvasHeight - 10, 67, 5);
		graphics.setColor(255, 255, 255);
		if (this.attackPhase == 0) {
			graphics.drawLine(this.screenWidth / 2 + array[this.hitCount % 4 * 4],
					this.screenHeight / 2 + array[this.hitCount % 4 * 4 + 1],
					this.screenWidth / 2 + array[this.hitCount % 4 * 4 + 2],
					this.screenHeight / 2 + array[this.hitCount % 4 * 4 + 3]);
		} else if (this.attackPhase == 1) {
			graphics.drawLine(this.screenWidth / 2 + array[16 + this.hitCount % 4 * 4],
					this.screenHeight / 2 + array[16 + this.hitCount % 4 * 4 + 1],
					this.screenWidth / 2 + array[16 + this.hitCount % 4 * 4 + 2],
					this.screenHeight / 2 + array[16 + this.hitCount % 4 * 4 + 3]);
			++this.hitCount;
		}
		// Phase runs 0, 1, then 2 resets to -1, so a slash shows for two frames.
		if (this.attackPhase < 0 || this.attackPhase >= 2) {
			this.attackPhase = -1;
			return;
		}
		++this.attackPhase;
	}

	/**
	 * Blackens the buffer, places the camera so the player sits at the centre, and draws the
	 * visible tiles at double scale.
	 */
	public final void drawMap(Graphics graphics) {
		int i = 0;
		int j = 0;
		int n = 0;
		int offsetDx = this.screenWidth / 2 * -1;
		int offsetDy = this.screenHeight / 2 * -1;
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
		// Example: 176 wide with player x 300 gives cameraX 222, tile column 11 and offsetX 2.
		this.cameraX = this.playerX - (this.screenWidth / 2 - 10);
		this.cameraY = this.playerY - (this.screenHeight / 2 - 10);
		this.tileCol = this.cameraX / 20;
		this.tileRow = this.cameraY / 20;
		this.offsetX = this.cameraX % 20;
		this.offsetY = this.cameraY % 20;
		// Example: (176 + 19) / 20 + 1 = 10 columns, one extra to cover the partial tile.
		this.viewCols = (this.screenWidth + 20 - 1) / 20 + 1;
		this.viewRows = (this.screenHeight + 20 - 1) / 20 + 1;
		for (i = 0; i < this.viewRows; ++i) {
			for (j = 0; j < this.viewCols; ++j) {
				n = (this.tileRow + i) * this.mapWidth + (this.tileCol + j);
				// Skips indices outside the map and columns past either edge, so rows do not wrap
				// into the next.
				if (n >= 0 && n < this.mapWidth * this.mapHeight
						&& this.tileCol + j >= 0 && this.tileCol + j < this.mapWidth
						&& offsetDx + (j * 20 - this.offsetX) * 2 > -40
						&& offsetDy + (i * 20 - this.offsetY) * 2 > -40
						&& offsetDx + (j * 20 - this.offsetX) * 2 <= this.screenWidth + 40
						&& offsetDy + (i * 20 - this.offsetY) * 2 <= this.screenHeight + 40) {
					graphics.drawImage(images[68 + (this.mapData[n] & 0x7F)], offsetDx
							+ (j * 20 - this.offsetX) * 2, offsetDy + (i * 20 - this.offsetY) * 2, 20);
				}
			}
		}
	}

	/**
	 * Raises speed by 1 per frame up to 211 (288 on hard) and picks the matching speedIndex, at
	 * most 20 (26 on hard); coasting drops speedIndex by 7 per frame down to 2 and resyncs speed.
	 * Example: 12 becomes 5, then 2.
	 */
	private final void updateSpeed() {
		int n = 0;
		if (this.coasting == 0) {
			if (this.difficulty == 2) {
				if (this.speed < 288) {
					++this.speed;
				}
				n = 27;
			} else {
				if (this.speed < 211) {
					++this.speed;
				}
				n = 21;
			}
			if (this.speed < 0) {
				this.speed = 0;
			}
			for (int i = 0; i < n; ++i) {
				if (i == n - 1 && this.distanceTable[i] < this.speed) {
					this.speedIndex = n - 1;
				} else if (this.distanceTable[i] <= this.speed
						&& this.distanceTable[i + 1] > this.speed) {
					this.speedIndex = i;
				} else if (this.distanceTable[i] < this.speed) {
					this.speedIndex = 0;
				}
			}
		} else if (this.speedIndex - 7 > 2) {
			this.speedIndex -= 7;
			this.speed = this.distanceTable[this.speedIndex];
		} else {
			this.speedIndex = 2;
			this.speed = this.distanceTable[this.speedIndex];
		}
	}

	/**
	 * Returns 1 when two boxes given as left, top, right, bottom overlap, edges included. Example:
	 * (0,0,10,10) and (10,0,20,10) share x 10 and return 1.
	 */
	public final int intersects(int n, int n2, int n3, int n4, int n5, int n6, int n7, int n8) {
		int n9;
		if (n > n5) {
			n9 = n;
		} else {
			n9 = n5;
		}
		int n10;
		if (n2 > n6) {
			n10 = n2;
		} else {
			n10 = n6;
		}
		int n11;
		if (n3 < n7) {
			n11 = n3;
		} else {
			n11 = n7;
		}
		int n12;
		if (n4 < n8) {
			n12 = n4;
		} else {
			n12 = n8;
		}
		if (n9 > n11 || n10 > n12) {
			return 0;
		}
		return 1;
	}

	/**
	 * Axis 0 reads dirY and any other axis reads dirX. Both tables hold about 1000 × cos/sin for
	 * 16 headings in 22.5° steps. Callers add axis 0 to Y and axis 1 to X, so heading 0 moves
	 * toward smaller Y. Integer division truncates toward zero: heading 3 at speed 5 gives -387 *
	 * 5 / 1000 = -1.
	 */
	private final int moveDelta(int direction, int speed, int axis) {
		if (axis == 0) {
			return this.dirY[direction] * speed / 1000;
		}
		return this.dirX[direction] * speed / 1000;
	}

	/**
	 * Starts /snd/<track>.mid looping 1000 times after stopping the old player, unless sound is
	 * off, the track is negative or it is already current; errors are printed.
	 */
	public final void playMusic(int track, boolean loop) {
		try {
			if (this.soundOff == 0 && track >= 0 && track != this.currentMusic) {
				this.stopMusic();
				GameCanvas.music = Manager.createPlayer(this.getClass()
						.getResourceAsStream("/snd/" + track + ".mid"), "audio/midi");
				if (GameCanvas.music != null) {
					if (loop) {
						GameCanvas.music.setLoopCount(1000);
					}
					GameCanvas.music.start();
					this.currentMusic = track;
				}
			}
		} catch (Exception error) {
			System.out.println("Play Sound " + track + " : " + error);
		}
	}

	/**
	 * Stops and closes the shared player and resets currentMusic, so the next playMusic call
	 * starts its track.
	 */
	public final void stopMusic() {
		if (GameCanvas.music != null) {
			try {
				GameCanvas.music.stop();
				GameCanvas.music.close();
				this.currentMusic = -1;
			} catch (Exception error) {
				System.out.println("Stop Sound  : " + error);
			}
		}
	}
}
