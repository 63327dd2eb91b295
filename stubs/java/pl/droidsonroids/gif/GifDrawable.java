// Stand-in for android-gif-drawable's GifDrawable (pl.droidsonroids.gif), which needs native code
// that the JVM host cannot load: it decodes the GIF's first frame with BitmapFactory and shows it
// still, without animation.
package pl.droidsonroids.gif;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;
import java.io.InputStream;

public class GifDrawable extends BitmapDrawable {

	public GifDrawable(AssetManager assets, String assetName) throws IOException {
		super(decode(assets, assetName));
	}

	private static Bitmap decode(AssetManager assets, String assetName) throws IOException {
		InputStream in = assets.open(assetName);
		try {
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			if (bitmap == null) {
				throw new IOException("not a decodable image: " + assetName);
			}
			return bitmap;
		} finally {
			in.close();
		}
	}
}
