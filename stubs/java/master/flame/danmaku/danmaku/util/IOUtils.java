// Stand-in for the IO helper of the danmaku library the app was built with, which no registry
// serves.
package master.flame.danmaku.danmaku.util;

import java.io.IOException;
import java.io.InputStream;

public class IOUtils {
	public static void closeQuietly(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException ignored) {
			}
		}
	}
}
