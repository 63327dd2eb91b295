// Stand-in for a danmaku (barrage comment) item of the danmaku library the app was built with,
// which no registry serves: the text that flies across the page and its colour.
package master.flame.danmaku.danmaku.model;

public class BaseDanmaku {
	public String text;
	public int textColor = 0xFFFFFFFF;
}
