/*
 * Keeps a static string table read from a resource and fills named placeholders in its strings.
 * load must run before getString, which indexes the table and hands the name/value pairs to
 * format; format rewrites each %name% through replace.
 */
import java.io.DataInputStream;

public class Lang {

	/**
	 * Must be set before calling getString().
	 */
	public static String[] strings = null;
	
	public static String getString(int index, String[] variables) {
		return format(strings[index], variables);
	}
	
	public static String format(String str, String[] variables) {
		// variables alternates name and value, so an odd length throws at the last name. For
		// example, {"segs", "2"} turns "%segs% of" into "2 of", and a name that is not in the text
		// changes nothing.
		for (int i = 0; i < variables.length; i += 2) {
			str = replace(str, "%"+variables[i]+"%", variables[i+1]);
		}
		return str;
	}
	
	// Loads the string table from a resource: an int count followed by UTF strings.
	public static void load(String path) {
		try {
			// Failures are only printed, so strings stays null or holds null entries past the
			// failing read.
			DataInputStream in = new DataInputStream(new Object().getClass().getResourceAsStream(path));
			int count = in.readInt();
			strings = new String[count];			
			for (int i = 0; i < count; i++) {
				strings[i] = in.readUTF();
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}	
	
	public static String replace(String source, String replace, String replaceWith) {
		if (source == null) {
			return null;
		}	
		if (replace == null || replace.length() == 0 || replaceWith == null) {
			return source;
		}
		int start = source.indexOf(replace);		
        String result = source;
        while (start > -1) {
        	result = result.substring(0, start) + replaceWith + result.substring(start + replace.length(), result.length());
        	// The search resumes after the inserted text, so a replacement that contains the
        	// pattern is never replaced again and the loop ends.
        	start = result.indexOf(replace, start + replaceWith.length());
        }
        return result;    
	}	
	
}
