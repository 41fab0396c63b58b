package com.synoza.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.media.ExifInterface;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.synoza.appdialog.AppdialogApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Helper to get file directoties from application
 */
public final class OperationFileHelper {
	public static final int STORAGE_TYPE_ERROR = 99;
	public static final int STORAGE_TYPE_EXTERNAL = 2;
	public static final int STORAGE_TYPE_INTERNAL = 1;

	private File uploadDir;
	
	private File cacheDir;
	private File filesDir;

	private File syncDir;
	
	ArrayList<String> pendingFiles;

	private Context context;
	
	private File dataDir;

	private static final String TAG = "OperationFileHelper";

	public OperationFileHelper(Context context) {
		this.context = context;

		init();
	}

	public static int updateXmlElement(File dest, String xpath, String newValue) {
		try {
			DocumentBuilder builder;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

			builder = dbf.newDocumentBuilder();
			Document doc = builder.parse("file://" + dest.toString());
			Node root = doc.getFirstChild();

			// Gets all children under the root
			NodeList children = root.getChildNodes();
			int len = children.getLength();
			for (int i = 0; i < len; i++) {
				Node child = children.item(i);
				if (xpath.equals(child.getNodeName())) {
					child.setTextContent(newValue);
				}
			}

			// Writes the DOM to the file
			TransformerFactory tranFactory = TransformerFactory.newInstance();
			Transformer aTransformer = tranFactory.newTransformer();
			Source src = new DOMSource(doc);
			// The whole document was parsed before this point, so writing back over the source
			// file is possible. The return value is 1 on success and 0 on any failure.
			Result result = new StreamResult(dest);
			aTransformer.transform(src, result);

			Log.d(TAG, "update is done");
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			return 0;
		} catch (TransformerException e) {
			e.printStackTrace();
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		} catch (SAXException e) {
			e.printStackTrace();
			return 0;
		}

		return 1;
	}

	/**
	 * This returns file paths relative to the starting directory, such as "css/main.css".
	 * Directories themselves are never listed, and the starting directory must be readable.
	 */
	private ArrayList<String> listFilesRecursive(File f, String part) {
		ArrayList<String> fileNames = new ArrayList<>();

		File[] files = f.listFiles();
		for (File inFile : files) {
			if (inFile.isDirectory()) {
				fileNames.addAll(listFilesRecursive(inFile, part + inFile.getName() + "/"));
			} else {
				fileNames.add(part + inFile.getName());
			}
		}

		return fileNames;
	}

	public static void copyAssetsDir(Context ctx, String path, File output_dir) throws IOException {
		if (!output_dir.exists()) {
			output_dir.mkdirs();
		}
		AssetManager assetMgr = ctx.getAssets();
		String[] child_Assets = assetMgr.list(path);
		for (String asset : child_Assets) {
			String sub_path = path + File.separator + asset;
			String[] subChild_Assets = assetMgr.list(sub_path);
			// An asset path with no children is treated as a file and copied.
			if (subChild_Assets.length == 0) {
				copyAssetFile(ctx, sub_path, asset, output_dir);
			} else {
				File file_folders = new File(output_dir + File.separator + asset);
				if (!file_folders.exists()) {
					file_folders.mkdirs();
				}
				// Abort and remove the partial copy when storage runs low
				long requiredSpace = getAssetsSize(assetMgr, sub_path);
				if (StorageUtils.getAvailableSpace() <= requiredSpace) {
					deleteRecursively(output_dir);
					return;
				}
				copyAssetsDir(ctx, sub_path, file_folders);

			}
		}
	}

	/**
	 * Return the bytes of an asset file, or of all the files below an asset folder
	 */
	private static long getAssetsSize(AssetManager assetMgr, String path) throws IOException {
		String[] children = assetMgr.list(path);
		if (children.length == 0) {
			try (InputStream input = assetMgr.open(path)) {
				return input.available();
			}
		}
		long size = 0;
		for (String child : children) {
			size += getAssetsSize(assetMgr, path + File.separator + child);
		}
		return size;
	}

	public static void copyAssetFile(Context ctx, String asset_filename, String filename, File output_dir)
			throws IOException {
		AssetManager assetMgr = ctx.getAssets();
		InputStream input = assetMgr.open(asset_filename);

		Log.d(TAG, "file folder path: " + output_dir + File.separator + filename);

		File file_in_folder = new File(output_dir + File.separator + filename);
		if (!file_in_folder.exists()) {
			file_in_folder.createNewFile();
		}

		// Passing false truncates any existing file, so its content is replaced.
		try (InputStream in = input; FileOutputStream out = new FileOutputStream(file_in_folder, false)) {
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			out.flush();
		}
	}

	/**
	 * Recursively delete everything in the specified directory
	 * 
	 * @param fileOrDirectory
	 *            File representing directory from which to recursively delete
	 */
	public static void deleteRecursively(File fileOrDirectory) {

		fileOrDirectory.renameTo(fileOrDirectory);
		if (fileOrDirectory.isFile()) {
			fileOrDirectory.delete();
			Log.d(TAG, "remove file: " + fileOrDirectory.toString());
			return;
		} else if (fileOrDirectory.isDirectory()) {

			File[] files = fileOrDirectory.listFiles();

			// listFiles returns null for an unreadable directory. In that case only a direct
			// delete of the directory is tried.
			if (files == null || files.length == 0) {
				fileOrDirectory.delete();
				Log.d(TAG, "remove directory: " + fileOrDirectory.toString());
				return;
			}

			// Children are deleted first, because File.delete fails on a directory that is not
			// empty.
			for (File child : files) {
				deleteRecursively(child);
			}
			fileOrDirectory.delete();
		}
	}

	/**
	 * Helper method to copy a file
	 * 
	 * @param input
	 *            File source file
	 * @param output
	 *            File destination file
	 * @throws IOException
	 */
	public static void copyFile(File input, File output) throws IOException {
		InputStream is = new FileInputStream(input);
		try {
			OutputStream os = new FileOutputStream(output);
			try {
				byte[] buffer = new byte[1024];
				int length;
				while ((length = is.read(buffer)) > 0) {
					os.write(buffer, 0, length);
				}
			} finally {
				os.close();
			}
		} finally {
			is.close();
		}
	}

	public static void moveFile(String sPath, String sFname, String dPath, String dFname) {
		InputStream in = null;
		OutputStream out = null;

		if (sPath != null && sPath.length() >= 1) {
			if (sPath.substring(sPath.length() - 1) != "/") {
				sPath += "/";
			}
		}
		if (dPath != null && dPath.length() >= 1) {
			if (dPath.substring(dPath.length() - 1) != "/") {
				dPath += "/";
			}
		}

		try {
			File chkF = new File(dPath);
			if (chkF.exists() != true) {
				chkF.mkdirs();
			}

			in = new FileInputStream(sPath + sFname);
			out = new FileOutputStream(dPath + dFname);
			byte[] buf = new byte[1024];
			int len = 0;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}

			in.close();
			out.flush();
			out.close();

			// The source is deleted only after the full copy has been flushed and closed. Any
			// exception is logged and swallowed, which leaves the source in place.
			File sourceFile = new File(sPath + sFname);
			sourceFile.delete();
		} catch (FileNotFoundException fnfe1) {
			Log.e(TAG, "File was not found for move: " + fnfe1.getMessage());
		} catch (Exception e) {
			Log.e(TAG, "Error in file move: " + e.getMessage());
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException e) {
				Log.e(TAG, "Error closing file move: " + e.getMessage());
			}
		}
	}

	/**
	 * Copy EXIF attributes from the source file to the destination file
	 * 
	 * @param src
	 *            The absolute file path to the source file.
	 * @param dest
	 *            The absolute file path to the destination file.
	 * @throws IOException
	 */
	public static void copyExifAttributes(String src, String dest, String ignoreTags[]) throws IOException {
		ExifInterface srcIf = new ExifInterface(src);

		// ignoreTags must not be null. Tags missing from the source are left untouched in the
		// destination.
		List<String> excludeTags = Arrays.asList(ignoreTags);
		ExifInterface destIf = new ExifInterface(dest);

		String tagsToCopy[] = {"FNumber", "DateTime", "DateTimeDigitized", "ExposureTime", "Flash",
				"FocalLength", "GPSAltitude", "GPSAltitudeRef", "GPSDateStamp",
				"GPSLatitude", "GPSLatitudeRef",
				"GPSLongitude", "GPSLongitudeRef", "GPSProcessingMethod", "GPSTimeStamp", "ImageLength", "ImageWidth",
				"ISOSpeedRatings", "Make", 
				"Model", "Orientation", "SubSecTime", "SubSecTimeDigitized", "SubSecTimeOriginal", "WhiteBalance"	};

		for (int i = 0; i < tagsToCopy.length; i++) {
			if (!excludeTags.contains(tagsToCopy[i])) {
				String tag = srcIf.getAttribute(tagsToCopy[i]);
				if (tag != null) {
					destIf.setAttribute(tagsToCopy[i], tag);
				}
			}
		}

		// This rewrites the destination file with the attributes that were set.
		destIf.saveAttributes();
	}

	/**
	 * Helper method to unzip a file
	 * 
	 * @param zipFile
	 *            File input
	 * @param outputDir
	 *            File output
	 * @return int - fail (2)
	 * @return int - success (1)
	 */
	public static int unzip(File zipFile, File outputDir) {
		try (ZipInputStream zipinputstream = new ZipInputStream(new FileInputStream(zipFile))) {

			ZipEntry zipentry = null;
			boolean ok = false;
			while ((zipentry = zipinputstream.getNextEntry()) != null) {

				String entryName = zipentry.getName();

				if (zipentry.isDirectory()) {
					// Directory entries end in "/". The slash is stripped before resolving, so
					// "img/" becomes "img".
					String name = entryName.substring(0, entryName.length() - 1);
					resolveZipEntry(outputDir, name).mkdirs();
				} else {
					File newFile = resolveZipEntry(outputDir, entryName);
					try {
						newFile.getParentFile().mkdirs();
					} catch (Exception ex) {

					}
					newFile.createNewFile();
					try (FileOutputStream out = new FileOutputStream(newFile, false)) {
						byte[] buffer = new byte[1024];
						int read;
						// The zip stream returns -1 at the end of the current entry, not at the end of
						// the archive.
						while ((read = zipinputstream.read(buffer)) != -1) {
							out.write(buffer, 0, read);
							out.flush();
						}
					}
					// Only written file entries count as success. An archive holding nothing but
					// directories returns 2.
					ok = true;
				}
				// The entry is closed before getNextEntry advances to the next one.
				zipinputstream.closeEntry();
			}

			if (ok) {
				Log.d(TAG, "unzip finish");
				return 1;
			} else {
				Log.d(TAG, "can not unzip");
				return 2;
			}

		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return 2;
		} catch (IOException e2) {
			e2.printStackTrace();
			return 2;
		}
	}

	/**
	 * Resolve a zip entry (or page) name against the output directory, making sure the
	 * resulting file lies within that directory
	 */
	public static File resolveZipEntry(File outputDir, String entryName) throws IOException {
		File target = new File(outputDir + File.separator + entryName);
		String basePath = outputDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// The separator is appended before the prefix check so that a sibling such as "/data/out2"
		// does not pass for base "/data/out". Comparing canonical paths also catches entries that
		// use ".." or symbolic links. A target equal to the base itself is allowed.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
			throw new IOException("Zip entry is outside of the target directory: " + entryName);
		}
		return target;
	}

	/**
	 * Get the mime type of a file using it's extension
	 * 
	 * @param filename
	 *            Filename to detemi file type
	 * @return Mime type
	 */
	public static String getMimeType(String filename) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(filename);
		if (extension != null) {
			extension = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}
		return extension;
	}

	/**
	 * Recursively delete all contents of a directory
	 * 
	 * @param dir
	 *            The directory to delete
	 */
	public static void clearDirectory(File dir) {
		dir.renameTo(dir);
		if (dir.isDirectory()) {
			File[] files = dir.listFiles();
			// Only the contents are removed; the directory itself is kept.
			for (File child : files) {
				deleteRecursively(child);
			}
		}
	}

	/**
	 * Get the size of a directory recursively
	 * 
	 * @param dir
	 *            The directory to get info for
	 * @return Recursive directory size
	 */
	public static long getDirectorySize(final File dir) {
		long length = 0;
		// dir must be an existing, readable directory, or listFiles returns null and the loop
		// throws.
		for (File file : dir.listFiles()) {
			if (file.isFile())
				length += file.length();
			else
				length += getDirectorySize(file);
		}
		return length;
	}

	/**
	 * Get the MD5 checksum for a string
	 * 
	 * @param string
	 *            String to MD5
	 * @return md5
	 * @throws NoSuchAlgorithmException
	 */
	public static String md5(final String string) throws NoSuchAlgorithmException {
		// A null input is returned unchanged as null. getBytes uses the platform default charset.
		String result = string;
		if (null != string) {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(string.getBytes());
			// Signum 1 keeps the digest positive. toString(16) drops leading zeros, so the loop
			// pads the result back to 32 hex characters.
			BigInteger hash = new BigInteger(1, md5.digest());
			result = hash.toString(16);
			while (result.length() < 32) {
				result = "0" + result;
			}
		}
		return result;
	}

	/**
	 * Build an array of filenames in a directory and it's subdirectories
	 * 
	 * @return
	 */
	private ArrayList<String> listFileNames() {
		return listFilesRecursive(this.filesDir, "");
	}

	/**
	 * Create the app cache directory
	 */
	private boolean createCacheDir() {
		boolean cacheCommitted = false;

		this.cacheDir = new File(this.dataDir, "cache");
		if (!this.cacheDir.exists()) {
			// The result is false when a plain file already occupies this path.
			cacheCommitted = this.cacheDir.mkdir();
		} else if (this.cacheDir.isDirectory()) {
			Log.d(TAG, "cache dir : " + this.cacheDir.toString());
			cacheCommitted = true;
		}

		return cacheCommitted;
	}

	/**
	 * Detemrmine and initialize the primary data directory for the app
	 */
	private boolean initDataDir() {
		boolean dataCommitted = false;
		SharedPreferences prefs = AppPreferences.getPreferences(context);
		boolean intStorage = prefs.getBoolean("intStorage", false);

		// default data dir on sdcard
		String dataFolder = this.context.getPackageName();
		Log.d(TAG, "data folder name: " + dataFolder);
		// External storage is used only when the storage permissions are granted, the card is
		// mounted, and the "intStorage" preference is false.
		if (AppdialogApplication.hasPermissions(this.context, AppdialogApplication.storagePermissions)==false || !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) || intStorage) {
			// SDCard Not Found write to internal device storage
		} else {
			dataDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "android", "data");
			if (!dataDir.exists()) {
				dataDir.mkdirs();
			}
			this.dataDir = new File(dataDir, dataFolder);
			if (!this.dataDir.exists()) {
				dataCommitted = dataDir.mkdirs();
			} else {
				dataCommitted = true;
			}
		}

		if(dataCommitted == false) {
			// This is the fallback to app-private internal storage. cache, files, sync and upload
			// are then created under it.
			this.dataDir = this.context.getFilesDir();
			Log.d(TAG, "system data dir  " + this.dataDir.toString());
			if (dataDir.exists()) {
				dataCommitted = true;
			}
		}
		return dataCommitted;
	}

	/**
	 * Create the app files directory
	 */
	private boolean createFilesDir() {
		boolean fileDirCreated = false;

		this.filesDir = new File(this.dataDir, "files");
		if (!this.filesDir.exists()) {
			fileDirCreated = this.filesDir.mkdirs();
		} else if (this.filesDir.isDirectory()) {
			Log.d(TAG, "file dir : " + this.filesDir.toString());
			fileDirCreated = true;
		}

		return fileDirCreated;
	}
	
	/**
	 * Create the app sync directory
	 */
	private boolean createSyncDir() {
		boolean fileDirCreated = false;

		this.syncDir = new File(this.dataDir, "sync");
		
		if (!this.syncDir.exists()) {
			fileDirCreated = this.syncDir.mkdirs();
		} else if (this.syncDir.isDirectory()) {
			Log.d(TAG, "file dir : "+this.syncDir.toString());
			fileDirCreated = true;
		}

		return fileDirCreated;
	}
	
	private boolean createUploadDir() {
		boolean fileDirCreated = false;

		this.uploadDir = new File(this.dataDir, "upload");
		
		if (!this.uploadDir.exists()) {
			fileDirCreated = this.uploadDir.mkdirs();
		} else if (this.uploadDir.isDirectory()) {
			Log.d(TAG, "file dir : "+this.uploadDir.toString());
			fileDirCreated = true;
		}

		return fileDirCreated;
	}

	/**
	 * Compare version strings in the same style as -1, 0, 1
	 * 
	 * @param oldV
	 *            Old version config string
	 * @param newV
	 *            New version config string
	 * @return Comparison result
	 */
	public int compareVersions(String oldV, String newV) {
		Log.d(TAG, oldV + "   new : " + newV);

		if (oldV != null && newV != null) {
			return oldV.compareTo(newV);
		}
		// We shouldn't get here, but have to return something
		return 2;
	}

	/**
	 * Convert bytes to a lowercase hex string
	 */
	public String toHexString(byte[] b) {
		StringBuilder hs = new StringBuilder("");
		String stmp = "";
		for (int n = 0; n < b.length; n++) {
			// Masking with 0xFF maps negative bytes to 0..255. Adding 0x100 forces three hex
			// digits, and dropping the first keeps a two-digit lowercase pair. For example, 0x0A
			// becomes 0x10A, then "10a", then "0a".
			stmp = Integer.toString((b[n] & 0xFF) + 0x100, 16).substring(1);
			hs.append(stmp);
		}

		Log.d(TAG, hs.toString());

		return hs.toString();
	}

	/**
	 * Public call to clear the cache dir
	 */
	public void clearCacheDir() {
		clearDirectory(this.cacheDir);
	}

	public boolean deleteSyncFile(String fileName) {
		File mediaFile = new File(this.syncDir, fileName);
		boolean deleted = false;
		// This returns false both when the file is missing and when deletion fails.
		if (mediaFile.exists()) {
			deleted = mediaFile.delete();
		}
		return deleted;
	}

	/**
	 * Public call to clear the files dir
	 */
	public void clearFilesDir() {
		clearDirectory(this.filesDir);
	}

	/**
	 * Public call to clear the sync dir
	 */
	public void clearSyncDir() {
		clearDirectory(this.syncDir);
	}

	/**
	 * Public call to delte obselete files from the file system
	 * 
	 */
	public void deleteObsoleteFiles() {
		File files_list = new File(this.filesDir, "files.txt");

		if (files_list.exists()) {
			Integer count = null;
			String line;

			ArrayList<String> files = new ArrayList<String>();
			String error = "Invalid md5 checksum found in deleteObsoleteFiles call!";
			
			try (BufferedReader reader = new BufferedReader(new FileReader(files_list))) {
				while ((line = reader.readLine()) != null) {
					// <name>\t<size>\t<md5>
					String name = (line.indexOf("\t") >= 0 ? line.substring(0, line.indexOf("\t")) : line);
					// Each line has the form name, tab, size, tab, md5. If a fourth tab-separated
					// field is present, it replaces the md5. The line named "===TOTAL===" carries
					// the expected entry count in its size field.
					String temp = (line.indexOf("\t") >= 0 ? line.substring(line.indexOf("\t") + 1) : "");
					String size = (temp.indexOf("\t") >= 0 ? temp.substring(0, temp.indexOf("\t")) : temp);
					String md5 = (temp.indexOf("\t") >= 0 ? temp.substring(temp.indexOf("\t") + 1) : "");
					if (md5.indexOf("\t") >= 0) {
						md5 = md5.substring(md5.indexOf("\t") + 1);
					}
					if (name.equals("===TOTAL===")) {
						count = Integer.parseInt(size);
					} else if (!name.equals("") && ((md5 == null) || md5.equals("") || md5.equals(
							md5(name)))) {
						files.add(name);
					} else {
						// One bad checksum aborts the whole pass before anything is deleted. An
						// empty md5 field is accepted without checking.
						throw(new InvalidChecksumException());
					}
				}

				// Deletion only happens when at least 15 names were listed and that number equals
				// the TOTAL count. Otherwise only a warning is logged.
				if (files.size() < 15) {
					error = "Unrealistic file count in deleteObsoleteFiles call: " + files.size();
				}
				else if (count != null && files.size() == count.intValue()) {
					ArrayList<String> existingFiles = listFileNames();
					for (String existing : existingFiles) {
						if (!files.contains(existing) && existing != null) {
							// Names are paths relative to filesDir, as built by
							// listFilesRecursive. Only files are removed, so directories stay even
							// when they become empty. If files.txt itself is not listed, it is
							// deleted without being logged.
							new File(filesDir, existing).delete();

							if (!existing.equals("files.txt")) {
							Log.i(TAG, "Deleted obsolete files: " + existing);
							}
						} 
					}

					// The context passed to the constructor must be the AppdialogApplication
					// instance, or this cast throws ClassCastException.
					AppdialogApplication app = (AppdialogApplication) this.context;
					if(app != null && app.getAppConfig() != null && app.getAppConfig().getDownloadMode() != null) {
						if (app.getAppConfig().getDownloadMode().equals("all") || app.getAppConfig().getDownloadMode().equals("nonhtml")) {
							// Mode "all" queues every listed file that is not on disk. Mode
							// "nonhtml" leaves out .html, .css and .js names. In any other mode
							// pendingFiles is not replaced.
							this.pendingFiles = new ArrayList<String>();
							// find the missing pages from previous download       
                            for (String assetFile : files) {
								if (assetFile != null && (app.getAppConfig().getDownloadMode().equals("all")
										|| (!(assetFile.endsWith(".html")
												|| assetFile.endsWith(".css")
												|| assetFile.endsWith(".js"))))
										&& existingFiles.contains(assetFile) == false) {
									this.pendingFiles.add(assetFile);
								}
							}
						}
					}
					return;
				} else {
					error = "Mismatching file count in deleteObsoleteFiles call: " + files.size() + " in list vs. " +
							count + " in count...";
				}
			} catch (NumberFormatException e) {
				error = "NumberFormatException in deleteObsoleteFiles call: " + e.getLocalizedMessage();
			} catch (IOException e) {
				error = "IOException in deleteObsoleteFiles call: " + e.getLocalizedMessage();
			} catch (NoSuchAlgorithmException e) {
				error = "NoSuchAlgorithmException in deleteObsoleteFiles call: " + e.getLocalizedMessage();	
			} catch (InvalidChecksumException e) {
				error = "Invalid md5 checksum found in deleteObsoleteFiles call!";
			}

			Log.w(TAG, error);
		} else {
			Log.w(TAG, "No files.txt present in deleteObsoleteFiles call");
		}
	}

	/**
	 * Return usable space
	 * 
	 * @return
	 */
	public long getUsableSpace() {
		return this.dataDir.getUsableSpace();
	}

	/**
	 * Return cacheDir
	 * 
	 * @return cacheDir - Returns a reference to the cacheDir
	 */
	public File getCacheDir() {
		return this.cacheDir;
	}

	/**
	 * Return dataDir
	 * 
	 * @return dataDir - Returns a reference to the data dir
	 */
	public File getDataDir() {
		return this.dataDir;
	}

	/**
	 * Return filesDir
	 * 
	 * @return filesDir - Returns a reference to the files dir
	 */
	public File getFilesDir() {
		return this.filesDir;
	}
	
	/**
	 * Return syncDir
	 * 
	 * @return syncDir - Returns a reference to the sync dir
	 */
	public File getSyncDir() {
		return this.syncDir;
	}
	
	/**
	 * Return pendingFiles
	 * 
	 * @return pendingFiles - Returns a reference to the list of pending files
	 */
	public ArrayList<String> getPendingFiles() {
		return this.pendingFiles;
	}
	
	public File getUploadDir() {
		return this.uploadDir;
	}

	/**
	 * Return the folder an update is extracted to before it is put in place
	 */
	public File getTempDir() {
		return new File(this.dataDir, "temp");
	}

	/**
	 * Puts the extracted update in place: moves the files of the temp dir into the files dir,
	 * removes the temp dir and the downloaded zip, then deletes the files the new files.txt no
	 * longer lists
	 */
	public void finishUpdate() {
		File tempDir = getTempDir();
		if (tempDir.isDirectory()) {
			for (String name : listFilesRecursive(tempDir, "")) {
				File target = new File(this.filesDir, name);
				target.getParentFile().mkdirs();
				target.delete();
				new File(tempDir, name).renameTo(target);
			}
			deleteRecursively(tempDir);
		}
		clearSyncDir();
		deleteObsoleteFiles();
	}

	/**
	 * Public call to initialize the app directories
	 */
	public void init() {
		// initDataDir must run first, because every create method resolves its folder against
		// dataDir. The boolean results are not checked.
		initDataDir();
		createCacheDir();
		createFilesDir();
		createSyncDir();
		createUploadDir();
	}
	
	public String popPendingFile() {
		String popFile;
		// pendingFiles stays null until deleteObsoleteFiles fills it, so this requires that call
		// to have happened first. Files are taken from the end of the list.
		if(this.pendingFiles.size() > 0) {
			popFile = this.pendingFiles.get(this.pendingFiles.size()-1);
			this.pendingFiles.remove(this.pendingFiles.size()-1);
		}
		else {
			popFile = null;
		}
		return popFile;
	}

	@SuppressWarnings("serial")
	public class InvalidChecksumException extends Exception {}
}
