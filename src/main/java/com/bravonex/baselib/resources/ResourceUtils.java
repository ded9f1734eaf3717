/*
 * Helpers for downloadable resource packages: a download dialog whose outcome goes to a
 * ResourceListener, zip extraction into a directory that rejects entries resolving outside it,
 * reading assets or streams into strings, and file checks and deletion. unzip validates each entry
 * with checkZipEntry before writing it and deletes the archive in its failure path and again after
 * closing it.
 */
package com.bravonex.baselib.resources;

import android.content.res.AssetManager;
import android.text.TextUtils;

import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.config.Logger;
import com.bravonex.baselib.storage.StoragePaths;
import com.bravonex.baselib.ui.FileDownloadDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@SuppressWarnings("unused")
public class ResourceUtils {

    /**
     * Computed once, when the class is first initialized.
     */
    public static final String resourcesRoot = StoragePaths.getResourcesRoot();

    /**
     * The archive is saved in unzipDir's parent directory under the name StoragePaths.getFileName
     * gives for archivePath. On a non-null downloaded path the listener receives unzipDir, not
     * that path; a null path is reported as error code 104; dismissal calls onFinish. With a null
     * listener the dialog gets no DownloadListener.
     */
    public static void showDownloadDialog(String url, String unzipDir, String archivePath,
                                          androidx.fragment.app.FragmentManager fragmentManager, ResourceListener<String> listener) {
        FileDownloadDialog dialog = FileDownloadDialog.newInstance(url,
                new File(unzipDir).getParent() + File.separator + StoragePaths.getFileName(archivePath),
                unzipDir,
                true,
                listener == null ? null : new FileDownloadDialog.DownloadListener() {
                    @Override
                    public void onDownloaded(String path) {
                        if (path != null) {
                            listener.onSuccess(unzipDir);
                        } else {
                            listener.onError(104,
                                    new Exception("decompress exception"));
                        }
                    }

                    @Override
                    public void onDismissed() {
                        listener.onFinish();
                    }
                });
        // commit() runs the transaction asynchronously and throws if the host's state is already
        // saved, so call this while the host is active.
        fragmentManager.beginTransaction()
                .add(dialog, "downlaod_resources")
                .commit(); /* or AlertDialog.Builder.show() / ViewPropertyAnimatorCompat.start() by context */

    }

    /**
     * Returns true once every entry is written and false if any step throws; entries extracted
     * before a failure stay on disk. Directory entries become directories; file entries get their
     * parent folders and are copied in 1024-byte chunks.
     */
    public static boolean unzip(String zipFilePath, String destDirectory) {
        ZipFile zipfile = null;
        FileOutputStream fos = null;
        try
        {
            File folderDir = new File(destDirectory);
            folderDir.mkdirs();
            zipfile=new ZipFile(zipFilePath);
            Enumeration<? extends ZipEntry> enu = zipfile.entries();
            while(enu.hasMoreElements()) {
                ZipEntry zipEntry = enu.nextElement();
                String name = zipEntry.getName();

                if(zipEntry.isDirectory()){
                    File file = new File(destDirectory,name);
                    // Checked before creating or writing anything, so an entry resolving outside
                    // destDirectory throws SecurityException, which the outer catch turns into
                    // false.
                    checkZipEntry(file, destDirectory);
                    file.mkdirs();
                }else{
                    File file = new File(destDirectory,name);
                    checkZipEntry(file, destDirectory);
                    try{
                        file.getParentFile().mkdirs();
                    }catch(Exception e){
                    }
                    fos=new FileOutputStream(file);

                    byte[] buffer = new byte[1024];
                    InputStream is = zipfile.getInputStream(zipEntry);
                    int len=0;
                    while((len = is.read(buffer))!=-1){
                        fos.write(buffer,0,len);
                        fos.flush();
                    }
                    fos.close();
                    is.close();
                }

            }
            return true;
        }catch(Exception e){
            // Any failure, including a SecurityException from checkZipEntry or a corrupt archive,
            // deletes the archive file.
            StoragePaths.deleteFile(new File(zipFilePath));
            // fos refers to the most recently opened entry stream; closing a FileOutputStream that
            // is already closed has no effect.
            if(fos != null)
            {
                try {
                    fos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            e.printStackTrace();
            return false;
        }finally{

            if(zipfile != null)
            {
                try {
                    zipfile.close();
                    // This also runs after success, so a completed extraction removes the archive;
                    // it is skipped only if close throws.
                    StoragePaths.deleteFile(new File(zipFilePath));
                } catch (IOException e1) {
                    //do nothing
                }
            }

        }
    }

    /**
     * Read resource from assets.
     *
     * @param assetPath the source file
     */
    public static String readAsset(String assetPath) {
        // Returns null for a null or empty path or when the asset cannot be opened; otherwise the
        // whole asset as text, closing the stream afterwards.
        if (TextUtils.isEmpty(assetPath)) {
            return null;
        }

        AssetManager am = TheApplication.getApplication().getAssets();
        InputStream is;
        try {
            is = am.open(assetPath);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        try {
            return readStream(is);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Read resource from InputStream.
     *
     * @param is the source InputStream
     */
    public static String readStream(InputStream is) {
        // The \\A delimiter matches only at the start of input, so the first token is the entire
        // stream and an empty stream gives "". The Scanner uses the platform default charset and
        // leaves the caller's stream open.
        Scanner s = new Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    public static boolean fileExists(String path, String fileName) {
        File file = new File(path, fileName);
        if (file.exists()) {
            return true;
        }
        return false;
    }

    /**
     * Returns true whenever archivesPath is non-null, without reporting whether deletion
     * succeeded, and false only for a null path.
     */
    public static boolean deleteArchive(BaseResourcesInfo info) {
        if (info.archivesPath != null) {
            StoragePaths.deleteFile(new File(info.archivesPath));
            return true;
        }
        return false;
    }

    /**
     * Throws SecurityException when the file's canonical path is neither destDirectory itself nor
     * below it; canonicalizing resolves ".." segments and symbolic links. Failure to resolve
     * either path also throws, and a null file passes.
     */
    private static void checkZipEntry(File file, String destDirectory) throws SecurityException {
        if (file != null) {
            String canonicalPath;
            String canonicalDest;
            try {
                canonicalPath = file.getCanonicalPath();
                canonicalDest = new File(destDirectory, "").getCanonicalPath();
            } catch (IOException e) {
                Logger.warn("IOException while checking zip vulnerability!");
                throw new SecurityException("unable to resolve zip entry path");
            }
            // The trailing separator keeps sibling folders with the same prefix out: for
            // destination /res, /res2/a.png fails while /res/a.png passes.
            String destPrefix = canonicalDest.endsWith(File.separator)
                    ? canonicalDest : canonicalDest + File.separator;
            if (!canonicalPath.equals(canonicalDest) && !canonicalPath.startsWith(destPrefix)) {
                throw new SecurityException("zip path traversal attack!!!");
            }
        }
    }
}
