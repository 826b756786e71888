/*
 * Scans one directory for .jar files, writes a POM beside each jar, then writes an aggregate
 * "-main-v2" POM that depends on all of them plus a .bat script of "mvn deploy:deploy-file"
 * commands. exportPOM lists the jar names with getFileList and passes them to the matching makePOM
 * overload. makePOM builds the per-jar POM, the dependency entry and the upload command in one
 * pass per jar, and writes the two aggregate files only after the loop. The five-argument path,
 * used by main, takes the repository host and id from the caller and adds an upload line for the
 * aggregate POM itself.
 */
package com.caldalix.phy.mytools.maventools;

import com.caldalix.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * MakeJarPom.java 用于将lib目录下的jar文件的生成pom文件到jar所在目录，并生成main-v2的主pom文件。
 * 便于jar 包管理
 */
public class MakeJarPom {
	
	/**
	 * When true, the three-argument makePOM prints the aggregate POM to standard output before
	 * writing it.
	 */
	private static boolean _DEBUG = false;
	/**
	 * getFileList 得到给定目录的文件列表
	 * @param dirName 给定目录
	 * @return List<String> 文件列表
	 */
	@SuppressWarnings("unchecked")
	private static List<String> getFileList(String dirName){
		// Collects bare file names without the directory, keeping only regular files whose
		// extension is "jar" in any case, so "a.JAR" is kept. listFiles returns null when dirName
		// is not a directory, which is why main checks isDirectory first.
		List fileList = new ArrayList();
		File file = new File(dirName);  
		File[] files = file.listFiles();
		for (File f : files){
			String tmpXName = getXName(f.toString());
    		if (f.isFile() && tmpXName.equalsIgnoreCase("jar")){
    			fileList.add(f.getName());
    		}
    	}
		return fileList;
	}
	
	/**
	 * Builds one deploy command with the repository host and repositoryId written into the string,
	 * while the overload below takes both as arguments; groupId becomes the last path segment of
	 * the storage URL.
	 */
	private static String getUploadBat(String groupId, String jarName, String pomName){
		
		return "call mvn deploy:deploy-file -Durl=scpexe://repo.example:5022/opt/sonatype-work/nexus/storage/" +
			groupId +" -DrepositoryId=verktey.repo -Dfile="+ jarName +" -DpomFile="+ pomName ;
	}
	private static String getUploadBat(String groupId, String jarName, String pomName, String serverURL, String repositoryId){
		
		return "call mvn deploy:deploy-file -Durl=scpexe://" + serverURL +"/opt/sonatype-work/nexus/storage/" +
		groupId +" -DrepositoryId=" + repositoryId +" -Dfile="+ jarName +" -DpomFile="+ pomName ;
	}
	
	@SuppressWarnings("unchecked")
	private static void makePOM(String dirName, String groupId, String version, List<String> fileList){
		// sbDependency accumulates the aggregate POM and sbBat the upload script; both are written
		// once after the loop, so an empty jar list still yields a POM with an empty dependencies
		// element and an empty script.
		StringBuffer sbDependency = new StringBuffer();
		StringBuffer sbBat = new StringBuffer();
		// The aggregate artifactId comes from the last dot-separated segment of groupId, e.g.
		// "com.caldalix.smartcard.check" gives "check-main-v2"; its own version is always 0.1, not
		// the version argument.
		sbDependency.append("<project xsi:schemaLocation=\"http://maven.apache.org/POM/4.0.0 http://maven.apache.org/xsd/maven-4.0.0.xsd\">\n" +
		"<modelVersion>4.0.0</modelVersion>\n"+
		"<groupId>").append(groupId).append("</groupId>\n"+
		"<artifactId>").append(getXName(groupId)).append("-main-v2</artifactId>\n"+
		"<version>0.1</version>\n"+
		"<description>POM was created by Sonatype Nexus</description>\n  <dependencies>");
		
		for (String filename : fileList){
			// 去掉文件扩展名
			String filenameWithoutExt = getFileName(filename); 
			// 输出
			StringBuffer sb = new StringBuffer();
			sb.append("<project xsi:schemaLocation=\"http://maven.apache.org/POM/4.0.0 http://maven.apache.org/xsd/maven-4.0.0.xsd\">\n" +
			"    <modelVersion>4.0.0</modelVersion>\n" +
			"    <groupId>").append(groupId).append("</groupId>\n" + 
			"    <artifactId>").append(filenameWithoutExt).append("</artifactId>\n" + 
			"    <version>").append(version).append("</version>\n" +
			"    <description>POM was created by Sonatype Nexus</description>\n" +
			"</project>");
			
			// The per-jar POM takes the jar's base name, e.g. "foo-1.2.jar" gives "foo-1.2.pom",
			// in the scanned directory; a write failure is printed and the loop goes on with the
			// next jar.
			File pomFile = new File(dirName, filenameWithoutExt + ".pom");
			try {
				FileUtil.writeToFile(pomFile, sb.toString(),"");
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			sbDependency.append("<dependency>\n" +
		        "        <groupId>").append(groupId).append("</groupId>\n" +
		        "        <artifactId>").append(filenameWithoutExt).append("</artifactId>\n" +
		        "        <version>").append(version).append("</version>\n" +
		    "    </dependency>");
			
			// The newline is appended to the pomFile argument so that each command ends its own
			// line in the script.
			sbBat.append(getUploadBat(getXName(groupId), filenameWithoutExt + ".jar", filenameWithoutExt + ".pom\n"));
		}
		
		sbDependency.append("</dependencies>\n"+
		"</project>");
		
		if(_DEBUG){
			System.out.println(sbDependency.toString());
		}
		
		// Both aggregate files are named from the last groupId segment, e.g. "check-main-v2.pom"
		// and "check-Upload.bat", and sit in the scanned directory next to the jars.
		File mainPomFile = new File(dirName, getXName(groupId)+"-main-v2" + ".pom");
		File mainBatFile = new File(dirName, getXName(groupId)+"-Upload" + ".bat");
		try {
			FileUtil.writeToFile(mainPomFile, sbDependency.toString(),"");
			FileUtil.writeToFile(mainBatFile, sbBat.toString(),"");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("unchecked")
	private static void makePOM(String dirName, String groupId, String version, List<String> fileList, String serverURL, String repositoryId){
		StringBuffer sbDependency = new StringBuffer();
		StringBuffer sbBat = new StringBuffer();
		sbDependency.append("<project xsi:schemaLocation=\"http://maven.apache.org/POM/4.0.0 http://maven.apache.org/xsd/maven-4.0.0.xsd\">\n" +
		"<modelVersion>4.0.0</modelVersion>\n"+
		"<groupId>").append(groupId).append("</groupId>\n"+
		"<artifactId>").append(getXName(groupId)).append("-main-v2</artifactId>\n"+
		"<version>0.1</version>\n"+
		"<description>POM was created by Sonatype Nexus</description>\n  <dependencies>");
		
		for (String filename : fileList){
			// 去掉文件扩展名
			String filenameWithoutExt = getFileName(filename); 
			// 输出
			StringBuffer sb = new StringBuffer();
			sb.append("<project xsi:schemaLocation=\"http://maven.apache.org/POM/4.0.0 http://maven.apache.org/xsd/maven-4.0.0.xsd\">\n" +
			"    <modelVersion>4.0.0</modelVersion>\n" +
			"    <groupId>").append(groupId).append("</groupId>\n" + 
			"    <artifactId>").append(filenameWithoutExt).append("</artifactId>\n" + 
			"    <version>").append(version).append("</version>\n" +
			"    <description>POM was created by Sonatype Nexus</description>\n" +
			"</project>");
			
			File pomFile = new File(dirName, filenameWithoutExt + ".pom");
			try {
				FileUtil.writeToFile(pomFile, sb.toString(),"");
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			sbDependency.append("<dependency>\n" +
		        "        <groupId>").append(groupId).append("</groupId>\n" +
		        "        <artifactId>").append(filenameWithoutExt).append("</artifactId>\n" +
		        "        <version>").append(version).append("</version>\n" +
		    "    </dependency>");
			
			sbBat.append(getUploadBat(getXName(groupId), filenameWithoutExt + ".jar", filenameWithoutExt + ".pom\n", serverURL, repositoryId));
		}
		
		sbDependency.append("</dependencies>\n"+
		"</project>");
		// Appended after the loop, so the aggregate POM is deployed last; it is passed as both the
		// file and its pomFile.
		sbBat.append(getUploadBat(getXName(groupId), getXName(groupId)+"-main-v2" + ".pom", getXName(groupId)+"-main-v2" + ".pom\n", serverURL, repositoryId));
		File mainPomFile = new File(dirName, getXName(groupId)+"-main-v2" + ".pom");
		File mainBatFile = new File(dirName, getXName(groupId)+"-Upload" + ".bat");
		try {
			FileUtil.writeToFile(mainPomFile, sbDependency.toString(),"");
			FileUtil.writeToFile(mainBatFile, sbBat.toString(),"");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void exportPOM(String dirName, String groupId, String version){
		makePOM(dirName, groupId, version, getFileList(dirName));
	}
	public static void exportPOM(String dirName, String groupId, String version, String serverURL, String repositoryId){
		makePOM(dirName, groupId, version, getFileList(dirName), serverURL, repositoryId);
	}
    /**
     * Returns the text after the last dot, or the whole string when there is no dot, because
     * lastIndexOf gives -1 and the substring then starts at 0.
     */
    private static String getXName(String filePath){
    	return filePath.substring(filePath.lastIndexOf(".") + 1, filePath.length());
    }
    
    /**
     * Returns the text before the last dot; the name must contain a dot, otherwise lastIndexOf
     * gives -1 and substring throws.
     */
    private static String getFileName(String fileName) {
    	return fileName.substring(0, fileName.lastIndexOf("."));
    }
	
	
	public static void main(String[] args) {
		_DEBUG = false;
		if(_DEBUG){
			String dirName = "E:/home/check_da/lib";  
			String groupId = "com.caldalix.smartcard.check";
			String version = "0.1";  
			exportPOM(dirName, groupId, version);
		}
		// Requires at least five arguments (jar directory, groupId, version, servername:port,
		// repositoryId) and an existing directory; otherwise it prints usage and exits with status
		// 1.
		int params = args.length;
		if(params < 5 || !new File(args[0]).isDirectory()){
			System.out.println("parameters error.");
			System.out.println("param help: jarDir groupName version servername:port repositoryId");
			System.exit(1);
		}
		exportPOM(args[0], args[1], args[2], args[3], args[4]);
	}

}
