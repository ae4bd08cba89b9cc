package kr.cysavik.toytaku.android.io;

import static kr.cysavik.toytaku.android.model.ZibitConstant.SCHEME_FILE;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kr.cysavik.toytaku.util.GZLog;
import kr.cysavik.toytaku.util.GZUtil;

/**
 * Files in the app's internal files directory, one per key (the key is the file name). init must
 * run first, in ZibitApplication; getInstance returns null until then. Errors are logged, not
 * thrown.
 */
public class SimpleInternalStorage {
	private static SimpleInternalStorage instance;

	private final Context context;

	private SimpleInternalStorage(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized void init(Context context) {
		if (instance == null) {
			instance = new SimpleInternalStorage(context);
		}
	}

	public static SimpleInternalStorage getInstance() {
		return instance;
	}

	public void save(String key, byte[] data) {
		saveWithFilePath(getPath(key), data);
	}

	public void saveWithFilePath(String filePath, byte[] data) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(filePath);
			fos.write(data);
		} catch (IOException e) {
			GZLog.e("SimpleInternalStorage save failed: " + filePath + " " + e);
		} finally {
			close(fos);
		}
	}

	/**
	 * Null when the key has no file or it is empty.
	 */
	public byte[] loadByte(String key) {
		return loadByteFromFilePath(getPath(key));
	}

	public byte[] loadByteFromFilePath(String filePath) {
		return GZUtil.getBytesFromFilePath(filePath);
	}

	/**
	 * Keys of all stored files; empty, never null.
	 */
	public String[] list() {
		return context.fileList();
	}

	public boolean isExist(String key) {
		return new File(getPath(key)).exists();
	}

	public void delete(String key) {
		context.deleteFile(key);
	}

	public void deleteKeysWithPrefix(String prefix) {
		for (String key : list()) {
			if (key.startsWith(prefix)) {
				delete(key);
			}
		}
	}

	public String getPath(String key) {
		return new File(context.getFilesDir(), key).getAbsolutePath();
	}

	public String getPathWithFileProtocol(String key) {
		return SCHEME_FILE + getPath(key);
	}

	/**
	 * MD5 of the stored file as lowercase hex, the form of ZibitResource.md5. "" when it cannot be
	 * read, which matches no md5.
	 */
	public String getChecksum(String key) {
		InputStream in = null;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			in = new FileInputStream(getPath(key));
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				md5.update(buffer, 0, len);
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : md5.digest()) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (IOException e) {
			GZLog.e("SimpleInternalStorage checksum failed: " + key + " " + e);
		} catch (NoSuchAlgorithmException e) {
			GZLog.e("SimpleInternalStorage checksum failed: " + e);
		} finally {
			close(in);
		}
		return "";
	}

	private static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
