/*
 * Reads the bundled chineseCountryJson.json asset line by line into one string.
 */
package cn.qualelor.cartoon.util2;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class AssetJsonReader
{
	//读取asset文件夹下的json文件，以字符串方式返回
	public String readCountryJson(Context context)
	{
		StringBuilder builder = new StringBuilder();
		try
		{
			AssetManager asset_manager = context.getAssets();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					asset_manager.open("chineseCountryJson.json")));
			String line = "";
			try
			{
				// readLine drops line terminators, so the lines are joined with no newline between
				// them.
				while ((line = reader.readLine()) != null)
				{
					builder.append(line);
				}
			} finally
			{
				reader.close();
			}

		} catch (IOException e)
		{
			// On an IOException the text read so far is returned, which is empty if the asset
			// could not be opened.
			e.printStackTrace();
		}
		return builder.toString();
	}
}
