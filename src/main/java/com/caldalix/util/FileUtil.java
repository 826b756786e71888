/*
 * Static file helpers for appending a line, creating or truncating a file, and writing a string in
 * a chosen charset. Each helper opens its own stream and closes it before returning.
 */
package com.caldalix.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * 文件工具类
 */
public class FileUtil {
	private static final Logger _logger = LogManager.getLogger(FileUtil.class);

	protected FileUtil() {
	}

	/**
	 * 在文件末尾追加一行
	 * @param text 内容
	 * @param fileName 文件名
	 */
	public static void logToFile(String text, String fileName) {
		PrintWriter pw = null;
		try {
			// FileWriter in append mode creates a missing file and uses the platform default
			// charset; failures are logged, never thrown.
			pw = new PrintWriter(new FileWriter(fileName, true));
			pw.println(text);
		} catch (IOException e) {
			_logger.error("write to " + fileName + " error." + e);
		} finally {
			if (pw != null) {
				pw.close();
			}
		}
	}

	/**
	 * 建立空的目标文件（已存在时清空）
	 * @param path 文件路径
	 * @throws IOException
	 */
	public static void buildFile(String path) throws IOException {
		File f = new File(path);
		if (f.getParentFile() != null) {
			// The mkdirs result is ignored, so a failure shows up as the FileOutputStream
			// exception.
			f.getParentFile().mkdirs();
		}
		new FileOutputStream(f).close();
	}

	/**
	 * 写文件
	 * @param file 文件
	 * @param content 内容
	 * @param encoding 编码，空串为系统默认编码
	 * @throws IOException
	 */
	public static void writeToFile(File file, String content, String encoding) throws IOException {
		// Opening the stream truncates the file; null or "" selects the default charset.
		Writer w = Utility.isEmpty(encoding) ? new OutputStreamWriter(new FileOutputStream(file))
				: new OutputStreamWriter(new FileOutputStream(file), encoding);
		try {
			w.write(content);
		} finally {
			w.close();
		}
	}
}
