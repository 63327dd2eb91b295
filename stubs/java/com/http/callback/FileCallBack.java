// Stand-in for the download callback of the maker's OkHttp wrapper (okhttputils-shaped fork):
// saves the response body as dir/name and hands over the File.
package com.http.callback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Response;

public abstract class FileCallBack extends Callback<Object> {

	private final String dir;
	private final String name;

	public FileCallBack(String dir, String name) {
		this.dir = dir;
		this.name = name;
	}

	@Override
	public Object parseNetworkResponse(Response response, int id) throws Exception {
		File folder = new File(dir);
		if (!folder.exists() && !folder.mkdirs()) {
			throw new java.io.IOException("cannot create " + folder);
		}
		File file = new File(folder, name);
		InputStream in = response.body().byteStream();
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		} finally {
			out.close();
			in.close();
		}
		return file;
	}

	@Override
	public void onResponse(Object response, int id) {
		onResponse((File) response, id);
	}

	public void onResponse(File response, int id) {
	}
}
