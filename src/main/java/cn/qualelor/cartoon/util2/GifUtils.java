/*
 * Decodes GIF files with GifDecoder and saves chosen frames as JPG files through BitmapSaver.
 * loadGif feeds a file into a fresh decoder, and saveFirstFrame writes frame 0. extractFrames
 * writes either frame 0 alone or a random sample of frames drawn by pickRandomIndexs.
 * readFrameCount reports how many frames the decoder found.
 */
package cn.qualelor.cartoon.util2;

import android.graphics.Bitmap;

import cn.qualelor.cartoon.common.BitmapSaver;
import cn.qualelor.cartoon.widget.GifDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class GifUtils {
	public static final int DEFAULT_FRAME_STEP = 5;// 默认帧数

	  public static int readFrameCount(String gifPath, File fileDir) {
		// 创建GIF文件
        File gifFile = new File(gifPath);
        if (gifFile != null && !gifFile.exists()) {
        }

        // If the file cannot be opened, the error is logged and the count from the unread decoder
        // is returned.
        GifDecoder gifDecoder = new GifDecoder();
        try {
        	FileInputStream fis = new FileInputStream(gifFile);
            gifDecoder.read(fis );
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return gifDecoder.getFrameCount();
    }
	
	/**
     * 保存GIF的第一帧
     * 
     * @param sourceImagPath
     *            GIF路径
     * @param saveRootPath
     *            文件目录
     * @param fileName
     *            保存的Jpg文件名称
     * @return 保存结果，出错时为空字符串
     */
    public static String saveFirstFrame(String sourceImagPath, String saveRootPath,
            String fileName) {
    	 String result = "";
    	GifDecoder gifDecoder = new GifDecoder();
    	loadGif(sourceImagPath, gifDecoder);
        // Frame 0 is requested even if loadGif failed. An IOException while saving leaves the
        // empty result.
        Bitmap firstFrame = gifDecoder.getFrame(0);
		
		try {
			result = BitmapSaver.saveBitmap(saveRootPath, fileName, firstFrame);
		} catch (IOException e) {
			e.printStackTrace();
		}
        return result;
    }
    
    /**
     * 按步进随机抽取并保存GIF的帧
     * 
     * @param sourceImagPath
     *            gif文件
     * @param step
     *            帧步进，多少帧抽取一帧
     * @param saveRootPath
     *            保存文件路径
     * @return
     */
    public static List<String> extractFrames(String sourceImagPath, int step,
            String saveRootPath) {
    	
    	GifDecoder gifDecoder = new GifDecoder();
    	List<String>saveGifList = new ArrayList<String>();
    	loadGif(sourceImagPath, gifDecoder);
        int frameCount = gifDecoder.getFrameCount();
        
        System.out.println("gif图  sourceImagPath  "+sourceImagPath+"   saveRootPath  "+saveRootPath+"   frameCount"+frameCount);
        try {
			if(frameCount<20){// 帧数少于20只保存第一帧
				String saveBitmap = BitmapSaver.saveBitmap(saveRootPath, System.currentTimeMillis()+"_"+String.valueOf(0) + ".jpg", gifDecoder.getFrame(0));
				saveGifList.add(saveBitmap);
			}else{
				 // Example: with 47 frames and step 5, 47 % 20 is 7, so the count is 47 / 5 + 1 =
				 // 10. With 40 frames, 40 % 20 is 0, so the count is 40 / 5 = 8. Math.min keeps it
				 // at most frameCount.
				 int imageCount = Math.min(frameCount, frameCount%20>0?(frameCount/step+1):frameCount/step);
				 List<Integer> randomIndexs = pickRandomIndexs(imageCount, frameCount);
				 int savePicCount = 0;
				 for (int i = 0; i < frameCount; i++) {
					// Frames are walked in index order, so files are written in frame order, not
					// draw order. Each file name joins the current time in milliseconds with the
					// frame index.
					if(!randomIndexs.contains(i)||savePicCount>=imageCount){
						continue;
					}
					String saveBitmap = BitmapSaver.saveBitmap(saveRootPath, System.currentTimeMillis()+"_"+String.valueOf(i) + ".jpg", gifDecoder.getFrame(i));
					saveGifList.add(saveBitmap);
					savePicCount++;
				 }
			}
		} catch (IOException e) {
			System.out.println("gif图转换异常");
			e.printStackTrace();
		}
        
        return saveGifList;
    }
	/**
	 * Draws random indexes from 0 to frameCount - 1, skipping repeats, and returns them in draw
	 * order once randomCount distinct ones are held. It returns only when randomCount is from 1 to
	 * frameCount, because the size check runs after an index is added.
	 */
	public static List<Integer> pickRandomIndexs(int randomCount,
			int frameCount) {
		 List<Integer> indexList = new ArrayList<Integer>();
		 Random random = new Random();
		int pickIndex = 0;
		while (true) {
			 pickIndex = random.nextInt(frameCount);
			 if(!indexList.contains(pickIndex)){
				 indexList.add(pickIndex);
			 }
			if(indexList.size() == randomCount){
				return indexList;
			}
		}
	}
	/**
     * 加载GIF
     * 
     * @param gifPath
     * @param gifDecoder
     */
    private static void loadGif(String gifPath, GifDecoder gifDecoder) {
        File gifFile = new File(gifPath);
        try {
            gifDecoder.read(new FileInputStream(gifFile));
        } catch (IOException e) {
        	System.out.println("gif图解析异常");
            e.printStackTrace();
        }
    }

}
