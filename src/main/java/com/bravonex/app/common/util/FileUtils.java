/*
 * Static helpers for files and assets: pulling the extension out of a path string, summing the
 * byte size of a file or a whole directory tree by recursion, and reading a text asset into one
 * string. The methods share no state and can be called in any order.
 */
package com.bravonex.app.common.util;

import android.content.Context;
import android.text.TextUtils;

import kotlin.text.StringsKt;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileUtils {
	public static String getExtension(String path){
		// A blank path is returned unchanged instead of as an empty string.
		if(StringsKt.isBlank(path)){
			return path;
		}
		int suffixIndex = path.lastIndexOf(".");
		int fileSeparatorIndex = path.lastIndexOf(File.separator);
		String extension = "";
		if(suffixIndex == -1 ){
			extension = "" ;
		}else if(fileSeparatorIndex < suffixIndex ){
			extension = path.substring(suffixIndex + 1);
		}
		return extension ;
	}

	public static long getFolderSize(File file){  
        long size = 0;  
        // A null file, an empty path or a missing file count as 0 bytes rather than failing.
        if(file==null)  return 0;  
        if(TextUtils.isEmpty(file.getPath())){  
        	return 0;  
        }  
        if(!file.exists()){  
            return 0;  
        }  
        if(file.isFile()){  
            return file.length();  
        }  
        if(file.isDirectory()){  
            // listFiles returns null when the directory cannot be listed, and that case counts as
            // 0.
            if(file.listFiles()==null) return 0;  
            File[] fileList = file.listFiles();  
            for (File child : fileList) {  
                if (child.isFile()) {  
                    size = size + child.length();  
                } else {  
                    // Subdirectories recurse, so the sum covers the whole tree: a 10-byte file
                    // next to a folder holding 20 bytes gives 30.
                    size = size + getFolderSize(child);  
                }  
            }  
        }  
        return size;  
    }  
	
	public static String readAssetFile(Context context, String filePath) {
        BufferedReader reader = null;
        try {
            StringBuilder builder = new StringBuilder();
            InputStream is = context.getAssets().open(filePath);
            // No charset is given, so the platform default charset decodes the asset.
            reader = new BufferedReader(new InputStreamReader(is));
            String line = null;
            boolean firstLine = true;
            while ((line = reader.readLine()) != null) {
                // The newline goes before every line but the first, so "a\nb\n" comes back as
                // "a\nb", with no trailing newline and with "\r\n" endings turned into "\n".
                if (firstLine) {
                    firstLine = false;
                } else {
                    builder.append('\n');
                }
                builder.append(line);
            }
            return builder.toString();
        } catch (IOException e) {
            // Any open or read failure gives null, not an empty string; the finally block still
            // closes the reader if it was created.
            return null;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                // Just ignore
            }
        }
    }
}
