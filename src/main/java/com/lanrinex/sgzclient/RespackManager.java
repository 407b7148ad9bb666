/*
 * Finds and installs the read-only disk common.sfd that the app package may carry under assets.
 * getReadOnlyDiskInstallLocationWithOptions picks where the disk lives: an existing outside copy
 * when the package has none, a storage path with room to extract into, or a "./" path that is read
 * in place from the package. installReadOnlyDisk takes that path and skips work when the extracted
 * file's size and saved CRC32 match the package entry. Otherwise it extracts on a background
 * thread behind a progress dialog, writes a .crc sidecar and signals the init term.
 */
package com.lanrinex.sgzclient;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.lanrinex.sg2d.android.SG2DAppIniter;
import com.lanrinex.sg2d.android.SG2DNative;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;

public class RespackManager {
	private Context mContext;
	public RespackManager(Context context){
		mContext = context;
	}
	
	public File getCacheDir(){
		return mContext.getCacheDir();
	}
	
	public File getDataDir(){
		return mContext.getFilesDir();
	}
	
	public String getReadOnlyDiskInstallLocation(){
		return getReadOnlyDiskInstallLocationWithOptions(false);
	}
	
	/**
	 * Returns a found copy's path, a path to extract to, null when no directory has room, "" when
	 * no copy exists anywhere, or a "./" path when the entry is read in place.
	 */
	public String getReadOnlyDiskInstallLocationWithOptions(boolean acceptsCompressed){
    	String relPath = "lanrinex/sgz/common.sfd";
    	PackageManager pm = mContext.getPackageManager();
    	try {
			ApplicationInfo appi = pm.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
			// Putting the package name in the path gives each app its own folder; for example,
			// package a.b yields /lanrinex/a.b/common.sfd under the chosen directory.
			relPath = "/lanrinex/" + appi.packageName + "/common.sfd";
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(TAG, "getReadOnlyDiskLocation:"+e.getMessage());
		}
    	//try the external sd card first
        File[] destDirs = { getSDCardDir(), getDataDir() };
        
    	SG2DNative.ZipLocalFileInfo zfInfo = new SG2DNative.ZipLocalFileInfo();
    	// A false return means the package has no such entry, so only a copy already on disk can
    	// be used.
    	if(!SG2DNative.getZipLocalFileInfo(mContext.getPackageResourcePath(), PackageDiskFileName, zfInfo)){
    		Log.d(TAG, "包中未包含只读磁盘，将从固定路径查找");
        	for(int i=0;i<destDirs.length;i++) {
        		if(null!=destDirs[i]){
        			File file = new File(destDirs[i].getPath() + relPath);
        			//如果已经存在，则此次无空间限制，安装时如果crc不同，会覆盖原文件
        			if(file.exists()){ 
        				Log.d(TAG, "找到RD文件于："+file.getPath());
        				return file.getPath();
        			}
        		}
        	}
        	return "";
    	} else {
    		//对于非压缩，如果允许直接从包内读，就直接使用了
    		if(acceptsCompressed || (!acceptsCompressed && zfInfo.compressType!=ZipEntry.STORED)){
	    		long uncompressedSize = zfInfo.uncompressedSize;
	    		if(uncompressedSize  > 0 ) {
	    			for(int i = 0; i < destDirs.length; i++) {
	    				if (null != destDirs[i]) {
	    					File file = new File(destDirs[i].getPath() + relPath);
	    					long usableSpace = destDirs[i].getUsableSpace();
	    					// An existing copy's size is taken off the free space; for example,
	    					// 200 MB free with an 80 MB copy leaves 120 MB, which is enough for a
	    					// 100 MB disk but not for a 150 MB one.
	    					if(file.exists()) usableSpace -= file.length();
	    					if(usableSpace >= uncompressedSize){
	            				Log.d(TAG, "即将生成RD文件于："+file.getPath());
	    						return file.getPath();
	    					}
	    				}
	    			}
	    			return null;
	    		} else {
	    			// An entry that reports no uncompressed size cannot be placed, so an Error
	    			// with language tip 23 is thrown to the caller.
	    			throw new Error(LanguageTips.getLanguageTips(23));
	    		}
    		}else{
    			// The leading "." makes installReadOnlyDisk treat this path as needing no install.
    			return "./"+PackageDiskFileName;
    		}
        }
    }
	
	public File getSDCardDir(){ 
		final boolean isEsdExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if(isEsdExist){
			return Environment.getExternalStorageDirectory();
		}else{
			return null;
		}
	}
	
	public void installReadOnlyDisk(final String aInstPath, final SG2DAppIniter.InitTerm term){
        //以下代码执行安装
        if(aInstPath == "" || aInstPath.charAt(0) == '.') {
            if(term != null) term.complete(); //不需要安装直接完成
            return;
        }
        
        final String archivePath = mContext.getPackageResourcePath();
        final SG2DNative.ZipLocalFileInfo zfInfo = new SG2DNative.ZipLocalFileInfo();
        // With no entry in the package, the given path must already exist; otherwise an Error with
        // tip 19 is thrown on the caller's thread rather than reported to term.
        if(!SG2DNative.getZipLocalFileInfo(archivePath, PackageDiskFileName, zfInfo)){
        	Log.d(TAG, "包中不包含只读磁盘");
            File file = new File(aInstPath); 
            if(file.exists()){
            	Log.d(TAG, "存在外部只读RD于："+aInstPath);
            	if(term!=null){
            		term.complete();
            	}
            } else {
                throw new Error(LanguageTips.getLanguageTips(19));
            }
        	return;
        } //only install compressed file
        // The sidecar holds the entry's CRC32 as a four-byte int and is written only after a
        // successful extraction, so a later start can recognise a current copy.
        final File crcFile = new File(aInstPath + ".crc");
        boolean needUncompress = true;
        File wkFile = new File(aInstPath);//in fact target file
        // Extraction is skipped only when the file and sidecar both exist, the length equals the
        // uncompressed size and the saved CRC matches; any read failure leaves needUncompress
        // true.
        if(wkFile.exists() && crcFile.exists() && wkFile.length() == zfInfo.uncompressedSize){
	        DataInputStream stream;
			try {
				stream = new DataInputStream(new FileInputStream(crcFile.getPath()));
				try {
				    int savedCRC32 = stream.readInt();
				    if(savedCRC32 == zfInfo.crc32){
				    	needUncompress = false;
				    }
				    stream.close();
				} catch (IOException e) {
				    e.printStackTrace();
				    try {
				        stream.close();
				    } catch (IOException ce) {
				        ce.printStackTrace();
				    }
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
        }
        if(needUncompress){
        	final SG2DNative.JNIProgressDialog dialog = new SG2DNative.JNIProgressDialog(mContext, Resources.DefaultIcon);
            dialog.setTitle(LanguageTips.getLanguageTips(20));
            dialog.setMessage(LanguageTips.getLanguageTips(21));
            dialog.show();
            // Extraction runs off the calling thread; a failed uncompress throws an Error that the
            // catch below turns into term.reportError with "InstallRes", and the dialog is
            // dismissed on both paths.
            new Thread() {
                public void run() {
                    try {
                        if (!SG2DNative.uncompressZipFile(archivePath, PackageDiskFileName, 
                                aInstPath, dialog)) {
                        	throw new Error(LanguageTips.getLanguageTips(22));
                        }
                        DataOutputStream stream;
        				try {
        					stream = new DataOutputStream(new FileOutputStream(crcFile.getPath()));
        					try {
        					    stream.writeInt((int) zfInfo.crc32);
        					    stream.flush();
        					    stream.close();
        					} catch (IOException e) {
        					    e.printStackTrace();
        					    try {
        					        stream.close();
        					    } catch (IOException ce) {
        					        ce.printStackTrace();
        					    }
        					}
        				} catch (FileNotFoundException e) {
        					e.printStackTrace();
        				}
                        dialog.dismiss();
                        if (term != null) {
                            term.complete();
                        }
                    } catch (Error e){
                        dialog.dismiss();
                        if (term != null) {
                            term.reportError("InstallRes", e.getMessage());
                        }
                    }
                }
            }.start();
        } else {
            // The extracted copy already matches the package entry.
            if(term != null) term.complete(); //不需要安装直接完成
        }

	}
	
    private static final String TAG = "RespackManager";
    private static final String PackageDiskFileName =
            "assets/common.sfd";
}
