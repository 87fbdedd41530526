/*
 * Writes a per-device touch configuration file into NST_HOME/rtdata. The file's text comes from a
 * section of NST_HOME/config/hw_features.data, chosen by device type. LoadProductConfig reads the
 * source file once into a static cache and returns the matching section tagged "[MT]:" or
 * "[Normal]:". Build removes that tag and uses it to name the output file.
 */
package com.nokia.nts.nta;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Scanner;

public class TouchConfigBuild {

	private static String sourceConfigPath = System.getenv("NST_HOME") + "/config/hw_features.data";
	private static String targetConfigDirPath = System.getenv("NST_HOME") + "/rtdata/";
	/**
	 * Filled on first successful read and never reloaded; while it is empty, each call tries to
	 * read the file again.
	 */
	private static String fileContent = "";

	public static void Build(String deviceID, String deviceType) {
		String configContent = LoadProductConfig(deviceType);
		String configFileName = "";
		// An empty result (no matching section) writes nothing, and any existing file is left
		// alone.
		if (configContent.length() > 0) {
			if (configContent.startsWith("[MT]:")) {
				configContent = configContent.substring("[MT]:".length());
				configFileName = deviceID + ".mt.cfg";
			} else if (configContent.startsWith("[Normal]:")) {
				configContent = configContent.substring("[Normal]:".length());
				configFileName = deviceID + ".cfg";
			}
			BufferedWriter writer = null;
			if (configFileName.length() > 0) {
				try {
					writer = new BufferedWriter(new OutputStreamWriter(
							new FileOutputStream(targetConfigDirPath + configFileName, false)));
					writer.write(configContent);
				} catch (Exception ex) {
					Logger.Catching(null, ex);
				} finally {
					try {
						if (writer != null) {
							writer.close();
						}
					} catch (IOException ex) {
						Logger.Catching(null, ex);
					}
				}
			}
		}
	}

	private static String LoadProductConfig(String deviceType) {
		String result = "";
		if (fileContent.length() == 0) {
			File file = new File(sourceConfigPath);
			if (file.exists()) {
				StringBuffer sb = new StringBuffer();
				FileInputStream in = null;
				Scanner sc = null;
				try {
					in = new FileInputStream(file);
					sc = new Scanner(in);
					while (sc.hasNextLine()) {
						// Lines are joined with no separator, so sections are delimited only by
						// their "[...]" headers and '#'.
						sb.append(sc.nextLine());
					}
					fileContent = sb.toString();
				} catch (FileNotFoundException e) {
					Logger.Catching(null, e);
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							Logger.Catching(null, e);
						}
						in = null;
					}
					if (sc != null) {
						sc.close();
						sc = null;
					}
				}
			}
        }
        if(fileContent.length() > 0) {
            int startIndex = -1;
            int endIndex = -1;
            // a section starts after its "[type-mt]" or "[type]" header and ends at the next '#'
            startIndex = fileContent.toLowerCase().indexOf("[" + deviceType.toLowerCase() + "-mt]");
            if(startIndex > -1) {
            	startIndex += ("[" + deviceType + "-mt]").length();               
                endIndex = fileContent.indexOf("#", startIndex);
                if(endIndex > -1) {
                    result = "[MT]:";
                }
            } else {            	
             startIndex = fileContent.toLowerCase().indexOf("[" + deviceType.toLowerCase() + "]");
	         if(startIndex > -1) {
	           startIndex += ("[" + deviceType + "]").length();
               endIndex = fileContent.indexOf("#", startIndex);
               if(endIndex > -1) {
                  result = "[Normal]:";
		       }
            }
          }            	
         if(startIndex > -1 && endIndex > -1) {
                result += fileContent.substring(startIndex, endIndex);                
          }
        }
		return result;
	}

}
